package flex.eSign.operadores.exceptions;

import java.security.cert.CertificateException;

/**
 * Clase utilizada para manejar las claves privadas no validas por periodo de uso
 */
public class PrivadaInvalidaException extends CertificateException
{
    private String metodoVerificacion = null;

    /**
     * Constructor principal
     *
     * @param metodoVerificacion metodo de verificacion utilizado
     *
     * @param ex excepcion que origino esta
     */
    public PrivadaInvalidaException(String metodoVerificacion, Throwable ex)
    {
        super(ex);

        this.metodoVerificacion = metodoVerificacion;
    }

    /**
     * Metodo get para el atributo metodoVerificacion
     *
     * @return "metodo de verificacion"
     */
    public String getMetodoVerificacion()
    {
        return this.metodoVerificacion;
    }

    @Override
    public String getMessage()
    {
        // The message is always this fixed text plus the verification method, and the wrapped
        // exception's message is not used. A null method prints as "null".
        return "Clave privada inválida (fuera de periodo de uso) [" + this.metodoVerificacion + "]";
    }
}
