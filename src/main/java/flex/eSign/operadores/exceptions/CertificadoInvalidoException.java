package flex.eSign.operadores.exceptions;

import java.security.cert.CertificateException;

/**
 * Clase utilizada para manejar los certificados no validos por periodo de uso del
 * mismo certificado (fuera de su rango de fecha de inicio y fin)
 */
public class CertificadoInvalidoException extends CertificateException
{
    private String metodoVerificacion = null;

    /**
     * Constructor principal
     *
     * @param metodoVerificacion metodo utilizado para la validacion del certificado
     * @param ex excepcion que origino esta
     */
    public CertificadoInvalidoException(String metodoVerificacion, Throwable ex)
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

    /**
     * The message is always this fixed text plus the verification method, and the wrapped
     * exception's message is not used. A null method prints as "null".
     */
    @Override
    public String getMessage()
    {
        return "Certificado inválido (fuera de periodo de uso) [" + this.metodoVerificacion + "]";
    }
}
