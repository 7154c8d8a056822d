/*
 * Checks that CertificadoHelper.filtrarAutoridades keeps, from an unordered list of authorities,
 * only those on the issuing path of an end certificate, ordered root first, and drops an unrelated
 * root.
 */
package flex.eSign.helpers;

import static org.junit.Assert.assertEquals;

import flex.eSign.PKIPrueba;

import java.util.Arrays;

import org.junit.Test;

public class CertificadoHelperTest {

    @Test
    public void filtrarAutoridadesDejaLaRaizPrimeroYElEmisorDirectoAlFinal() throws Exception {
        PKIPrueba raiz = PKIPrueba.raiz("Raiz");
        PKIPrueba intermedia = raiz.autoridad("Intermedia");
        PKIPrueba ajena = PKIPrueba.raiz("Ajena");
        PKIPrueba fin = intermedia.emitir("Fin", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, null, null);

        // Fin is issued by Intermedia, which Raiz issued; Ajena sits between them in the input but
        // is absent from the result.
        assertEquals(Arrays.asList(raiz.certificado, intermedia.certificado), CertificadoHelper.filtrarAutoridades(
                fin.certificado, Arrays.asList(intermedia.certificado, ajena.certificado, raiz.certificado)));
        // Without the root, the chain ends at the first issuer not in the list
        assertEquals(Arrays.asList(intermedia.certificado), CertificadoHelper.filtrarAutoridades(
                fin.certificado, Arrays.asList(ajena.certificado, intermedia.certificado)));
    }
}
