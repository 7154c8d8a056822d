package flex.eSign.operadores.exceptions;

/**
 * Clase derivada de Exception unicamente para diferenciar entre la no carga de
 * una cadena de certificacion y una excepcion general
 * al momento de ser formada
 */
public class CadenaConfianzaException extends Exception
{
    /**
     * This is the message text for when no trust authorities are found. It is used only when
     * passed to the String constructor.
     */
    public static String NO_AUTORIDADES = "No se encontraron autoridades de confianza";

    public CadenaConfianzaException(String msj)
    {
        super(msj);
    }

    public CadenaConfianzaException(Throwable e)
    {
        super(e);
    }

    public CadenaConfianzaException(String msj, Throwable e)
    {
        super(msj, e);
    }
}
