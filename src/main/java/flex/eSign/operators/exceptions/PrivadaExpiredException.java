/*
 * Cause marker, without a message, for a private key usage period that has ended.
 */
package flex.eSign.operators.exceptions;

import java.security.cert.CertificateException;

public class PrivadaExpiredException extends CertificateException
{
  public PrivadaExpiredException()
  {
    super();
  }
}
