/*
 * Checks eSign's detached signatures end to end: a basic signature and a PKCS7 signature each
 * verify against the signed bytes and fail against altered ones, and an unsupported standard or
 * text without a signature raises eSignException. All tests share one self-signed signer created
 * before any test runs.
 */
package flex.eSign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.eSign.exceptions.eSignException;
import flex.eSign.helpers.FirmaPKCS7Helper;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.Test;

public class ESignTest {

    private static final byte[] DATOS = "documento a firmar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTROS = "documento alterado".getBytes(StandardCharsets.UTF_8);

    private static PKIPrueba firmante;

    /**
     * Runs once per class, so every test signs with the same key pair and certificate.
     */
    @BeforeClass
    public static void crearFirmante() throws Exception {
        firmante = PKIPrueba.raiz("Firmante");
    }

    @Test
    public void firmaBasicaVerificaSoloLosMismosDatos() throws Exception {
        // The basic standard takes the SHA256withRSA constant as its last argument and null for
        // the digest, the reverse of the PKCS7 call below.
        String firma = eSign.generarFirmaDetachedCodificada("basica", DATOS, firmante.llaves.getPrivate(),
                firmante.certificado, null, eSign.ALGORITMO_SHA256_RSA);

        // The encoded text opens with a header naming the standard; the last test shows text
        // without such a header is rejected as unidentified.
        assertTrue(firma.startsWith("-----BEGIN BASIC SIGNATURE-----\n"));
        assertTrue(eSign.verificarFirmaDetachedCodificada(DATOS, firmante.certificado, firma, eSign.ALGORITMO_SHA256_RSA));
        // Altered data must make verification return false rather than throw.
        assertFalse(eSign.verificarFirmaDetachedCodificada(OTROS, firmante.certificado, firma, eSign.ALGORITMO_SHA256_RSA));
    }

    @Test
    public void firmaPKCS7VerificaSoloLosMismosDatos() throws Exception {
        String firma = eSign.generarFirmaDetachedCodificada("pkcs7", DATOS, firmante.llaves.getPrivate(),
                firmante.certificado, "SHA-256", null);

        assertTrue(firma.startsWith("-----BEGIN PKCS7-----\n"));
        assertTrue(eSign.verificarFirmaDetachedCodificada(DATOS, firmante.certificado, firma, null));
        assertFalse(eSign.verificarFirmaDetachedCodificada(OTROS, firmante.certificado, firma, null));
        // Without the certificate inside, the signer is named by its certificate's key identifier
        SignerInformation firmanteCMS = (SignerInformation) new CMSSignedData(FirmaPKCS7Helper.decode(firma))
                .getSignerInfos().getSigners().iterator().next();
        assertTrue(firmanteCMS.getSID().match(firmante.certificado));
    }

    @Test
    public void rechazaEstandarNoSoportadoYTextoSinFirma() throws Exception {
        // fail is reached only if the call returns normally, so the test passes only when
        // eSignException is thrown.
        try {
            eSign.generarFirmaDetachedCodificada("xades", DATOS, firmante.llaves.getPrivate(), firmante.certificado,
                    "SHA-256", eSign.ALGORITMO_SHA256_RSA);
            fail("estandar no soportado aceptado");
        } catch (eSignException ex) {
            // The actual message is passed as the assertion text, so a failure shows what was
            // thrown.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Estandard de firma no soportado <xades>"));
        }
        try {
            eSign.verificarFirmaDetachedCodificada(DATOS, firmante.certificado, "no es una firma", eSign.ALGORITMO_SHA256_RSA);
            fail("texto sin firma aceptado");
        } catch (eSignException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Estandard de firma no identificado"));
        }
    }
}
