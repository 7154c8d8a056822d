/*
 * Checks the FirmaOperator entry points in the operators package. It covers a server-side PDF
 * signature with an image, and the same PKCS7 generate-and-verify cycle as the operadores tests. A
 * root and a signer issued by it are created once per class and shared.
 */
package flex.eSign.operators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;

import flex.eSign.PDFPrueba;
import flex.eSign.PKIPrueba;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class FirmaOperatorTest {

    private static final byte[] DATOS = "documento a firmar".getBytes(StandardCharsets.UTF_8);

    private static PKIPrueba raiz;
    private static PKIPrueba firmante;

    @BeforeClass
    public static void crearFirmante() throws Exception {
        raiz = PKIPrueba.raiz("Raiz");
        firmante = raiz.emitir("Firmante", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, null, null);
    }

    @Test
    public void firmaPDFServerProduceFirmaQueVerifica() throws Exception {
        // As on a fresh JVM, where nothing has registered BouncyCastle by name
        Security.removeProvider("BC");
        // The chain is signer then root, with reason Aprobado, location Caracas, the PNG image and
        // page 1; the output must verify when read back through PDFPrueba.
        byte[] firmado = FirmaOperator.firmarPDFServer(new PdfReader(PDFPrueba.pdf()), firmante.llaves.getPrivate(),
                new X509Certificate[] { firmante.certificado, raiz.certificado }, null, null, "Aprobado", "Caracas", null,
                true, Image.getInstance(PDFPrueba.png()), 1);
        PDFPrueba.firmaVerificada(new PdfReader(firmado));
    }

    @Test
    public void firmaPKCS7ConContenidoYCertificadosVerifica() throws Exception {
        CertStore cadena = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(firmante.certificado, raiz.certificado)));
        // SHA-256 over DATOS with signer and root in the CertStore; the result must verify both
        // attached and detached, and only for the real signer.
        byte[] pkcs7 = FirmaOperator.generarFirmaPKCS7(DATOS, firmante.llaves.getPrivate(), firmante.certificado, cadena,
                "SHA-256", true, true);
        assertTrue(FirmaOperator.verificarFirmaPKCS7(pkcs7));
        assertTrue(FirmaOperator.verificarFirmaPKCS7(pkcs7, firmante.certificado));
        assertFalse(FirmaOperator.verificarFirmaPKCS7(pkcs7, raiz.certificado));

        assertTrue(FirmaOperator.verificarFirmaPKCS7Detached(DATOS, pkcs7));
        assertTrue(FirmaOperator.verificarFirmaPKCS7Detached(DATOS, pkcs7, firmante.certificado));
        // Changing the detached data must make verification fail.
        assertFalse(FirmaOperator.verificarFirmaPKCS7Detached("otro".getBytes(StandardCharsets.UTF_8), pkcs7));
    }
}
