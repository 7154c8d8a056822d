package flex.eSign.operadores.exceptions;

import java.security.cert.CertificateException;

/**
 * Clase utilizada para manejar claves privadas no validas por tiempo ya pasado
 */
public class PrivadaVencidaException extends CertificateException
{
    public PrivadaVencidaException()
    {
        // The message is fixed, and no constructor keeps a cause.
        super("La clave privada se encuentra vencida");
    }
}
