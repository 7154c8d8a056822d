package flex.eSign.operadores.exceptions;

/**
 * Excepcion utilizada para notificar que no se pudo establecer la comunicacion
 * con el servidor OCSP para validar un certificado
 */
public class NoRespondeOCSPException extends Exception
{
    /**
     * Constructor principal
     *
     * @param intentos numero de intentos ocurridos al query
     */
    public NoRespondeOCSPException(int intentos)
    {
        // With two attempts the message reads "Se realizaron 2 intentos y no se obtuvo respuesta
        // OCSP".
        super("Se realizaron " + intentos + " intentos y no se obtuvo respuesta OCSP");
    }
}
