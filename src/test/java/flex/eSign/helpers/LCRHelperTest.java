package flex.eSign.helpers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import flex.eSign.PKIPrueba;

import java.security.cert.X509CRL;
import java.util.Arrays;

import org.junit.Test;

public class LCRHelperTest {

    @Test
    public void filtrarLCREligeLaMasRecienteDelEmisor() throws Exception {
        PKIPrueba emisor = PKIPrueba.raiz("Emisor");
        PKIPrueba otro = PKIPrueba.raiz("Otro");
        // Same name as the issuer, another key: its CRL is not the issuer's
        PKIPrueba impostor = PKIPrueba.raiz("Emisor");

        X509CRL vieja = emisor.lcr(PKIPrueba.dias(-3));
        X509CRL nueva = emisor.lcr(PKIPrueba.dias(-1));
        assertSame(nueva, LCRHelper.filtrarLCR(emisor.certificado, Arrays.asList(vieja, otro.lcr(PKIPrueba.dias(0)),
                impostor.lcr(PKIPrueba.dias(0)), nueva)));
        assertNull(LCRHelper.filtrarLCR(emisor.certificado, Arrays.asList(otro.lcr(PKIPrueba.dias(0)))));
        assertNull(LCRHelper.filtrarLCR(emisor.certificado, null));
    }
}
