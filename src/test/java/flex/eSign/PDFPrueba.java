package flex.eSign;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Small PDFs and images made at test time, and the check of a signed PDF. */
public final class PDFPrueba {

    /** A one-page PDF holding one line of text. */
    public static byte[] pdf() throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        Document documento = new Document();
        PdfWriter.getInstance(documento, salida);
        documento.open();
        documento.add(new Paragraph("Documento de prueba"));
        documento.close();
        return salida.toByteArray();
    }

    /** A small PNG image. */
    public static byte[] png() throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", salida);
        return salida.toByteArray();
    }

    /** Asserts the PDF holds exactly one signature, covering the whole document, that verifies. */
    public static PdfPKCS7 firmaVerificada(PdfReader pdf) throws Exception {
        AcroFields campos = pdf.getAcroFields();
        List<String> nombres = campos.getSignatureNames();
        assertEquals(1, nombres.size());
        assertTrue(campos.signatureCoversWholeDocument(nombres.get(0)));
        PdfPKCS7 firma = campos.verifySignature(nombres.get(0));
        assertTrue(firma.verify());
        return firma;
    }
}
