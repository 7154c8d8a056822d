/*
 * Tests the VerificadorCertificadoOperator of the operators package against the same
 * ServiciosPrueba services. Full verification either returns normally or throws a typed exception
 * such as CertificadoRevocadoException, OCSPServerException or PrivadaInvalidaException. The
 * trusted authorities are the shared root and intermediate.
 */
package flex.eSign.operators;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.eSign.PKIPrueba;
import flex.eSign.ServiciosPrueba;
import flex.eSign.operators.exceptions.CertificadoRevocadoException;
import flex.eSign.operators.exceptions.OCSPServerException;
import flex.eSign.operators.exceptions.PrivadaInvalidaException;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class VerificadorCertificadoOperatorTest {

    private static ServiciosPrueba s;
    private static List<X509Certificate> autoridades;

    @BeforeClass
    public static void iniciarServicios() throws Exception {
        s = ServiciosPrueba.get();
        autoridades = Arrays.asList(s.raiz.certificado, s.intermedia.certificado);
    }

    @Test
    public void verificacionCompletaDeCertificadoBuenoConOCSPYNTP() throws Exception {
        // Success is only the absence of an exception; there is no result to assert.
        VerificadorCertificadoOperator.verificacionCompletaCertificado(autoridades,
                Collections.singletonList(s.bueno.certificado), null, s.urlOCSP, "127.0.0.1");
        // Every authority is trusted, whatever its place in the list
        VerificadorCertificadoOperator.verificacionCompletaCertificado(Arrays.asList(s.intermedia.certificado, s.raiz.certificado),
                Collections.singletonList(s.bueno.certificado), null, s.urlOCSP, null);
    }

    @Test
    public void verificacionCompletaRechazaCertificadoRevocado() throws Exception {
        try {
            // The revoked certificate must surface as a CertificadoRevocadoException whose message
            // carries the [OCSP] tag.
            VerificadorCertificadoOperator.verificacionCompletaCertificado(autoridades,
                    Collections.singletonList(s.revocado.certificado), null, s.urlOCSP, "127.0.0.1");
            fail("certificado revocado aceptado");
        } catch (CertificadoRevocadoException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("[OCSP]"));
        }
        // In a chain the client comes first, its issuer after it
        try {
            // Only the root is trusted here, and the intermediate travels in the client chain; the
            // [LCR] tag shows that the supplied CRL decided.
            VerificadorCertificadoOperator.verificacionCompletaCertificado(Collections.singletonList(s.raiz.certificado),
                    Arrays.asList(s.revocado.certificado, s.intermedia.certificado), Collections.singletonList(s.lcr), s.urlOCSP, null);
            fail("certificado en la LCR aceptado");
        } catch (CertificadoRevocadoException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("[LCR]"));
        }
    }

    @Test(expected = OCSPServerException.class)
    public void respondedorQueNoContestaNoSeSustituyeConLaLCRDelCertificado() throws Exception {
        // A responder that never answers must raise OCSPServerException and must not be replaced
        // by a CRL check.
        VerificadorCertificadoOperator.verificarCadenaYOCSP(Collections.singletonList(s.bueno.certificado), autoridades,
                s.urlSinRespondedor, 2, 1);
    }

    @Test
    public void rechazaClavePrivadaVencidaSinFechaDeInicio() throws Exception {
        PKIPrueba soloFin = s.intermedia.emitir("Privada sin inicio", PKIPrueba.dias(-30), PKIPrueba.dias(365), null, null,
                new Date[] { null, PKIPrueba.dias(-1) });
        try {
            // verificarFechas with a null second argument must still reject a private key whose
            // window has a past end and no start.
            VerificadorCertificadoOperator.verificarFechas(soloFin.certificado, null);
            fail("clave privada vencida aceptada");
        } catch (PrivadaInvalidaException ex) {
            // esperado
        }
    }
}
