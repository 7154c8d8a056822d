/*
 * Covers PDFOperador's ways of signing a PDF supplied by PDFPrueba. It signs in one step with a
 * local key, and in two steps where the RSA signature is computed outside the class, and it also
 * signs from an external hash at a fixed date. It also opens encrypted output and stamps text and
 * an image. One root certificate, made once per class, signs most cases, and each signed output is
 * read back through PDFPrueba.firmaVerificada.
 */
package flex.eSign.operadores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import flex.eSign.PDFPrueba;
import flex.eSign.PKIPrueba;
import flex.eSign.operadores.exceptions.PDFOperadorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class PDFOperadorTest {

    private static PKIPrueba firmante;
    private static X509Certificate[] cadena;

    @BeforeClass
    public static void crearFirmante() throws Exception {
        firmante = PKIPrueba.raiz("Firmante PDF");
        cadena = new X509Certificate[] { firmante.certificado };
    }

    /**
     * Shared local-signing call on page 1 with reason Aprobado, location Caracas and coordinates
     * 100, 100, 200, 150; the PNG is passed only when visible, and the passwords, hash and
     * visibility vary per test.
     */
    private static byte[] firmarLocal(String passLectura, String passEscritura, String hash, boolean visible) throws Exception {
        return PDFOperador.firmarPDFLocal(new PdfReader(PDFPrueba.pdf()), firmante.llaves.getPrivate(), cadena,
                passLectura, passEscritura, "Aprobado", "Caracas", "firmante@prueba", hash, visible, 1,
                visible ? PDFPrueba.png() : null, 100, 100, 200, 150, 0);
    }

    @Test
    public void firmaLocalVisibleConImagenRazonYLugar() throws Exception {
        PdfReader firmado = new PdfReader(firmarLocal(null, null, "SHA-256", true));
        PdfPKCS7 firma = PDFPrueba.firmaVerificada(firmado);
        assertEquals("Aprobado", firma.getReason());
        assertEquals("Caracas", firma.getLocation());
        assertEquals(firmante.certificado, firma.getSigningCertificate());
        // Firma Electronica is the field name the signature is expected under, and the first entry
        // of its widget rectangle must equal the first coordinate passed, 100.
        PdfDictionary widget = firmado.getAcroFields().getFieldItem("Firma Electronica").getWidget(0);
        assertEquals(100f, widget.getAsArray(PdfName.RECT).getAsNumber(0).floatValue(), 0.01f);
    }

    @Test
    public void firmaLocalConCadenaLarga() throws Exception {
        PKIPrueba emisor = PKIPrueba.raiz("Raiz PDF");
        // Index 0 holds the signer and index 5 the root; the loop fills 4 down to 1 with
        // intermediates, each issued by the one above, which gives a six-certificate chain.
        X509Certificate[] larga = new X509Certificate[6];
        larga[5] = emisor.certificado;
        for (int i = 4; i > 0; i--) {
            emisor = emisor.autoridad("Intermedia PDF " + i);
            larga[i] = emisor.certificado;
        }
        PKIPrueba firmanteLargo = emisor.emitir("Firmante PDF", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, null, null);
        larga[0] = firmanteLargo.certificado;

        // All optional appearance and password arguments are null or zero; the test only requires
        // that the signature verifies.
        PDFPrueba.firmaVerificada(new PdfReader(PDFOperador.firmarPDFLocal(new PdfReader(PDFPrueba.pdf()),
                firmanteLargo.llaves.getPrivate(), larga, null, null, null, null, null, "SHA-256", false, 1, null, 0, 0, 0, 0, 0)));
    }

    @Test
    public void firmaLocalProtegidaSeAbreSoloConLaClaveDeLectura() throws Exception {
        File archivo = File.createTempFile("firmado", ".pdf");
        archivo.deleteOnExit();
        // The file is written to disk because getPdfReader takes a File; SHA-1 is the hash in this
        // case and must be accepted.
        Files.write(archivo.toPath(), firmarLocal("lectura", "escritura", "SHA-1", false));

        // The read password opens the encrypted file, and the signature inside must still verify.
        PdfReader firmado = PDFOperador.getPdfReader(archivo, "lectura");
        assertTrue(firmado.isEncrypted());
        PDFPrueba.firmaVerificada(firmado);
        // Both a wrong password and null must surface as PDFOperadorException, not as an iText
        // error.
        for (String otra : new String[] { "otra", null }) {
            try {
                PDFOperador.getPdfReader(archivo, otra);
                fail("clave de lectura equivocada aceptada: " + otra);
            } catch (PDFOperadorException ex) {
                // esperado
            }
        }
    }

    @Test
    public void firmaLocalRechazaHashNoSoportado() throws Exception {
        try {
            firmarLocal(null, null, "MD5", false);
            fail("hash no soportado aceptado");
        } catch (PDFOperadorException ex) {
            // The message must name the rejected algorithm in angle brackets.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Algoritmo de hash no soportado <MD5>"));
        }
    }

    @Test
    public void firmaEnDosPasosConFirmaCalculadaFuera() throws Exception {
        // First step: build the signature appearance from the chain alone, with no key; its range
        // stream is the byte range the signature covers.
        PdfSignatureAppearance apariencia = PDFOperador.getPropiedadesFirmaPDF(new PdfReader(PDFPrueba.pdf()), cadena,
                null, null, "Aprobado", "Caracas", null, false, 1, null, 0, 0, 0, 0, 0);

        byte[] hash = MessageDigest.getInstance("SHA-1").digest(apariencia.getRangeStream().readAllBytes());
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(firmante.llaves.getPrivate());
        // The SHA-1 digest itself is fed to SHA1withRSA, so it is hashed again; setFirmaPDF then
        // receives both the digest and this signature.
        rsa.update(hash);

        PDFPrueba.firmaVerificada(new PdfReader(PDFOperador.setFirmaPDF(apariencia, hash, rsa.sign())));
    }

    @Test
    public void firmaExternaUsaLaFechaYLaClaveDePermisosDadas() throws Exception {
        // The same fixed instant goes to getHashPDF and to setFirmaPDF, and the test reads it back
        // from the signature dictionary's M entry.
        Date fecha = new Date(1583298367000L);
        byte[] hash = PDFOperador.getHashPDF(new PdfReader(PDFPrueba.pdf()), cadena, null, "escritura", "Aprobado",
                "Caracas", null, false, 1, null, 0, 0, 0, 0, 0, fecha);
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(firmante.llaves.getPrivate());
        rsa.update(hash);

        // The document is rebuilt from the original PDF with the same arguments, including the
        // write password escritura, and the output must come out encrypted.
        PdfReader firmado = new PdfReader(PDFOperador.setFirmaPDF(new PdfReader(PDFPrueba.pdf()), cadena, null, "escritura",
                "Aprobado", "Caracas", null, false, 1, null, 0, 0, 0, 0, 0, fecha, hash, rsa.sign()));
        assertTrue(firmado.isEncrypted());
        AcroFields campos = firmado.getAcroFields();
        PdfDictionary firma = campos.getSignatureDictionary(campos.getSignatureNames().get(0));
        assertEquals(fecha, PdfDate.decode(firma.getAsString(PdfName.M).toString()).getTime());
    }

    @Test
    public void agregaTextoEImagenALaPagina() throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(new PdfReader(PDFPrueba.pdf()), salida);
        // The PdfStamper writes to the byte stream when closed, so the result is read only after
        // close.
        PDFOperador.agregarTexto(stamper, "Sello de prueba", 1, 50, 700, 0, 12, null, null, false);
        PDFOperador.agregarImagen(stamper, Image.getInstance(PDFPrueba.png()), 1, 40, 40, 50, 600);
        stamper.close();

        PdfReader pdf = new PdfReader(salida.toByteArray());
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 1).contains("Sello de prueba"));
        // An image is detected by scanning page 1's XObject resources for any entry whose Subtype
        // is Image.
        PdfDictionary imagenes = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        boolean hayImagen = false;
        for (PdfName nombre : imagenes.getKeys()) {
            hayImagen |= PdfName.IMAGE.equals(((PdfDictionary) PdfReader.getPdfObject(imagenes.get(nombre))).get(PdfName.SUBTYPE));
        }
        assertTrue(hayImagen);
    }
}
