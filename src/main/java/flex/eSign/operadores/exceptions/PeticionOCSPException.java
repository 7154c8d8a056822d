package flex.eSign.operadores.exceptions;

/**
 * Excepcion utilizada para notificar que ocurrio un error al intentar crear
 * una peticion OCSP
 */
public class PeticionOCSPException extends Exception
{
    /**
     * This is the fixed text for a failure while building the OCSP request. No constructor applies
     * it by itself; the caller must pass it as msj.
     */
    public static String ERROR_OCSP_REQUEST = "Ha ocurrido un error al intentar verificar el certificado con el OCSP, se produjo un error al intentar crear la petición OCSP.";

    /**
     * Constructor principal
     *
     * @param ex Excepcion que origino esta
     */
    public PeticionOCSPException(Throwable ex)
    {
        super(ex);
    }

    /**
     * Constructor principal
     *
     * @param msj mensaje del error ocurrido
     */
    public PeticionOCSPException(String msj)
    {
        super(msj);
    }

    /**
     * Constructor principal
     *
     * @param msj mensaje con el motivo
     * @param ex Excepcion que origino esta
     */
    public PeticionOCSPException(String msj, Throwable ex)
    {
        super(msj, ex);
    }
}
