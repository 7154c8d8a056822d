/*
 * Cause marker, without a message, for a private key usage period not yet begun.
 */
package flex.eSign.operators.exceptions;

import java.security.cert.CertificateException;

public class PrivadaNotYetValidException extends CertificateException
{
  public PrivadaNotYetValidException()
  {
    super();
  }
}
