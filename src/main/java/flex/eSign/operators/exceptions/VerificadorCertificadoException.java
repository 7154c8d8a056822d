/*
 * Checked exception for failures around the checks rather than for the certificate itself. The two
 * static messages cover a failure to build the OCSP request and a failure to read the NTP time,
 * and the constructors accept a message, a cause, or both.
 */
package flex.eSign.operators.exceptions;

public class VerificadorCertificadoException extends Exception
{
  public static String ERROR_OCSP_REQUEST = "Ha ocurrido un error al intentar verificar el certificado con el OCSP, se produjo un error al intentar crear la petición OCSP.";
  public static String ERROR_NTP = "Ha ocurrido un error al intentar obtener la hora del servidor NTP.";

  public VerificadorCertificadoException(Throwable ex)
  {
    super(ex);
  }

  public VerificadorCertificadoException(String msj)
  {
    super(msj);
  }

  public VerificadorCertificadoException(String msj, Throwable ex)
  {
    super(msj,ex);
  }
}
