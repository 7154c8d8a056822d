package flex.eSign.operadores.exceptions;

/**
 * Clase que nos permite manejar errores en todos los procesos de interaccion con un PDF y
 * un objeto de iText para realizar distintas operaciones sobre este
 */
public class PDFOperadorException extends Exception
{
    /**
     * Constructor que recibe un mensaje o texto informativo
     *
     * @param msj "mensaje con el motivo"
     */
    public PDFOperadorException(String msj)
    {
        super(msj);
    }

    public PDFOperadorException(Exception ex)
    {
        // This accepts only Exception, not Throwable, so an Error cannot be wrapped here.
        super(ex);
    }
}
