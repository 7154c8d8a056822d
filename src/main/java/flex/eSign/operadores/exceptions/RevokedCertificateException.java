package flex.eSign.operadores.exceptions;

import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Clase utilizada para manejar los certificados revocados, segun la LCR o segun
 * el estatus reportado por el responedor OCSP
 */
public class RevokedCertificateException extends CertificateException
{
    private String metodoVerificacion = null;
    private Date revocationDate = null;
    private CRLReason revocationReason = null;

    /**
     * Constructor principal
     *
     * @param metodoVerificacion metodo utilizado para verificar la revocacion
     * @param revocationDate fecha de revocacion del certificado
     * @param revocationReason motivo de la revocacion, puede ser null
     * @param authorityName emisor que reporta la revocacion, puede ser null
     * @param extensions extensiones de la revocacion, puede ser null
     */
    public RevokedCertificateException(String metodoVerificacion,
            Date revocationDate,
            CRLReason revocationReason,
            X500Principal authorityName,
            Map<String, Extension> extensions)
    {
        this.metodoVerificacion = metodoVerificacion;
        this.revocationDate = revocationDate;
        this.revocationReason = revocationReason;
    }

    public Date getRevocationDate()
    {
        return this.revocationDate;
    }

    @Override
    public String getMessage()
    {
        return "Certificado revocado el " + this.revocationDate + " (" + this.revocationReason + ") [" + this.metodoVerificacion + "]";
    }
}
