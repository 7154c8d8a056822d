package flex.eSign.operadores.exceptions;

import java.security.cert.CertificateException;

/**
 * Clase utilizada para manejar claves privadas no validas por tiempo aun no llegado
 */
public class PrivadaAunInvalidaException extends CertificateException
{
    public PrivadaAunInvalidaException()
    {
        // The message is fixed, and no constructor keeps a cause.
        super("La clave privada aun no se encuentra vigente");
    }
}
