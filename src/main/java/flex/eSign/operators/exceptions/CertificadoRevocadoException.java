/*
 * Reports a certificate found revoked, holding the verification method, the revocation date and
 * the reason, and folding all three into its message. The two public constants give the method
 * labels for a CRL check and an OCSP check.
 */
package flex.eSign.operators.exceptions;

import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.Extension;
import java.util.Date;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class CertificadoRevocadoException extends CertificateException
{
  public static String METODO_VERIFICACION_LCR = "LCR";
  public static String METODO_VERIFICACION_OCSP = "OCSP";

  private String metodoVerificacion = null;
  private Date revocationDate = null;
  private CRLReason revocationReason = null;


  public CertificadoRevocadoException( String metodoVerificacion
                                      ,Date revocationDate
                                      ,CRLReason revocationReason
                                      ,X500Principal authorityName
                                      ,Map<String, Extension> extensions )
  {
    this.metodoVerificacion = metodoVerificacion;
    this.revocationDate = revocationDate;
    this.revocationReason = revocationReason;
  }

  @Override
  public String getMessage()
  {
    // Concatenation turns null fields into the text null, so a missing reason prints as "(null)"
    // and a missing method as "[null]".
    return "Certificado revocado el " + this.revocationDate + " (" + this.revocationReason + ") [" + this.metodoVerificacion + "]";
  }
}
