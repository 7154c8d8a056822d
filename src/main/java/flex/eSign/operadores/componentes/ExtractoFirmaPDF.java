package flex.eSign.operadores.componentes;

import com.itextpdf.text.pdf.PdfSignatureAppearance;

/**
 * Clase que funciona como wrapper para objetos PdfSignatureAppearance y resultados
 * de verificacion
 * @see PdfSignatureAppearance
 */
public class ExtractoFirmaPDF
{
    /**
     * Both values are stored as given, without copying, so changes the caller makes through either
     * reference also appear here.
     */
    private PdfSignatureAppearance propiedadesFirma;
    private byte[] hash;

    /**
     * Constructor
     * @param propiedadesFirma PdfSignatureAppearance con datos de firma
     * @param hash arreglo con bytes hash generado durante la verificacion del hash
     */
    public ExtractoFirmaPDF(PdfSignatureAppearance propiedadesFirma, byte[] hash)
    {
        // Either argument may be null; nothing here checks them.
        this.propiedadesFirma = propiedadesFirma;
        this.hash = hash;
    }

    /**
     * 
     * @return el objeto PdfSignatureAppearance de esta instancia
     */
    public PdfSignatureAppearance getPropiedadesFirma()
    {
        return this.propiedadesFirma;
    }

    /**
     * Permite establecer un PdfSignatureAppearance para esta instancia
     * @param apariencia PdfSignatureAppearance con datos de firma
     */
    public void setPropiedadesFirma(PdfSignatureAppearance apariencia)
    {
        this.propiedadesFirma = apariencia;
    }

    /**
     * 
     * @return el arreglo de bytes con hash generado durante el proceso de verificacion
     * de la firma
     */
    public byte[] getHash()
    {
        // The stored array itself is returned, so writing into it changes this instance's hash.
        return this.hash;
    }

    /**
     * Permite establecer un hash en la instancia
     * @param hash arreglo de bytes con el hash para esta instancia
     */
    public void setHash(byte[] hash)
    {
        this.hash = hash;
    }
}
