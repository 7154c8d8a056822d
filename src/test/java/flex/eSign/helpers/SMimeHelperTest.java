/*
 * Round-trips bytes through SMimeHelper: encryptData wraps them in a CMS envelope for the
 * recipient certificate, and decryptData opens it with the matching private key.
 */
package flex.eSign.helpers;

import static org.junit.Assert.assertArrayEquals;

import flex.eSign.PKIPrueba;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import org.junit.Test;

public class SMimeHelperTest {

    @Test
    public void sobreCMSSeAbreConLaLlaveDelDestinatario() throws Exception {
        PKIPrueba destinatario = PKIPrueba.raiz("Destinatario");
        byte[] datos = "datos confidenciales".getBytes(StandardCharsets.UTF_8);
        // As on a fresh JVM, where nothing has registered BouncyCastle by name
        Security.removeProvider("BC");

        byte[] sobre = SMimeHelper.encryptData(datos, destinatario.certificado);
        // The only check is that the recovered bytes equal the input.
        assertArrayEquals(datos, SMimeHelper.decryptData(destinatario.llaves.getPrivate(), sobre));
    }
}
