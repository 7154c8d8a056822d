/*
 * Signs a fixed byte string with FirmaPKCS7Operador.generarFirmaPKCS7 and checks it through each
 * verification overload, attached and detached, with and without an expected signer. The signer is
 * issued by a root, and both are created once per class.
 */
package flex.eSign.operadores;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import flex.eSign.PKIPrueba;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class FirmaPKCS7OperadorTest {

    private static final byte[] DATOS = "documento a firmar".getBytes(StandardCharsets.UTF_8);

    private static PKIPrueba raiz;
    private static PKIPrueba firmante;

    @BeforeClass
    public static void crearFirmante() throws Exception {
        raiz = PKIPrueba.raiz("Raiz");
        firmante = raiz.emitir("Firmante", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, null, null);
    }

    @Test
    public void firmaPKCS7ConContenidoYCertificadosVerifica() throws Exception {
        CertStore cadena = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(firmante.certificado, raiz.certificado)));
        byte[] pkcs7 = FirmaPKCS7Operador.generarFirmaPKCS7(DATOS, firmante.llaves.getPrivate(), firmante.certificado, cadena,
                "SHA-256", true, true);
        assertTrue(FirmaPKCS7Operador.verificarFirmaPKCS7(pkcs7));
        assertTrue(FirmaPKCS7Operador.verificarFirmaPKCS7(pkcs7, firmante.certificado));
        // Naming the root as the signer must fail, because the root's certificate is valid but the
        // root did not sign.
        assertFalse(FirmaPKCS7Operador.verificarFirmaPKCS7(pkcs7, raiz.certificado));

        // The same PKCS7 also verifies when the data is passed separately, as for a detached
        // signature.
        assertTrue(FirmaPKCS7Operador.verificarFirmaPKCS7Detached(DATOS, pkcs7));
        assertTrue(FirmaPKCS7Operador.verificarFirmaPKCS7Detached(DATOS, pkcs7, firmante.certificado));
        // Other bytes checked against the same PKCS7 must fail.
        assertFalse(FirmaPKCS7Operador.verificarFirmaPKCS7Detached("otro".getBytes(StandardCharsets.UTF_8), pkcs7));
    }
}
