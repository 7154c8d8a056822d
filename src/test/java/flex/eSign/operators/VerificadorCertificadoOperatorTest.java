package flex.eSign.operators;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.eSign.ServiciosPrueba;
import flex.eSign.operators.exceptions.CertificadoRevocadoException;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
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
        VerificadorCertificadoOperator.verificacionCompletaCertificado(autoridades,
                Collections.singletonList(s.bueno.certificado), null, s.urlOCSP, "127.0.0.1");
    }

    @Test
    public void verificacionCompletaRechazaCertificadoRevocado() throws Exception {
        try {
            VerificadorCertificadoOperator.verificacionCompletaCertificado(autoridades,
                    Collections.singletonList(s.revocado.certificado), null, s.urlOCSP, "127.0.0.1");
            fail("certificado revocado aceptado");
        } catch (CertificadoRevocadoException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("[OCSP]"));
        }
    }
}
