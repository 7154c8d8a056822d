package flex.eSign.operadores.exceptions;

/**
 * Excepcion utilizada para notificar que no se pudo determinar el estatus
 * del certificado via OCSP ni LCR
 */
public class NoVerificadoEstatusException extends Exception 
{
    public static String NO_CERTIFICATE_ESTATUS = "No se pudo determinar la validez del certificado via OCSP ni LCR";

    /**
     * The no-argument form uses the fixed OCSP-and-LCR text. The cause-only form takes its message
     * from the cause instead.
     */
    public NoVerificadoEstatusException()
    {
        super(NO_CERTIFICATE_ESTATUS);
    }

    public NoVerificadoEstatusException(Throwable ex)
    {
        super(ex);
    }

    public NoVerificadoEstatusException(String msj)
    {
        super(msj);
    }

    public NoVerificadoEstatusException(String msj, Throwable ex)
    {
        super(msj, ex);
    }
}
