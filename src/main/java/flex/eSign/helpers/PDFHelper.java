package flex.eSign.helpers;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;

/**
 * Manejo de los datos de firma de documentos PDF
 */
public class PDFHelper {

    /**
     * Obtiene el contenido que cubre la firma de un PDF (el rango de bytes firmado)
     * @param propiedadesFirma la apariencia de la firma, ya preparada con preClose
     * @return el contenido a firmar como un CMSProcessable
     * @throws IOException En caso de que no se pueda leer el rango de bytes
     */
    public static CMSProcessable getCMSProcessableOject(PdfSignatureAppearance propiedadesFirma) throws IOException {
        return new CMSProcessableByteArray(propiedadesFirma.getRangeStream().readAllBytes());
    }

    /**
     * Obtiene el flujo de salida en el que se escribe el PDF firmado al cerrar la apariencia;
     * iText no lo expone fuera de su paquete
     * @param propiedadesFirma la apariencia de la firma
     * @return el flujo de salida dado a PdfStamper.createSignature
     * @throws Exception En caso de que no se pueda acceder al flujo
     */
    public static OutputStream getOriginalout(PdfSignatureAppearance propiedadesFirma) throws Exception {
        Method getOriginalout = PdfSignatureAppearance.class.getDeclaredMethod("getOriginalout");
        getOriginalout.setAccessible(true);
        return (OutputStream) getOriginalout.invoke(propiedadesFirma);
    }
}
