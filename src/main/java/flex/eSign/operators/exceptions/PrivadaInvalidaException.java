/*
 * Reports a private key usage period failure. It wraps PrivadaNotYetValidException or
 * PrivadaExpiredException as its cause and records the clock tag, LOCAL or NTP, against which the
 * period was checked.
 */
package flex.eSign.operators.exceptions;

import java.security.cert.CertificateException;

public class PrivadaInvalidaException extends CertificateException
{
  public static String METODO_VERIFICACION_LOCAL = "LOCAL";
  public static String METODO_VERIFICACION_NTP = "NTP";
  public static String METODO_VERIFICACION_TSS = "TSS";

  private String metodoVerificacion = null;


  public PrivadaInvalidaException( String metodoVerificacion
                                     ,Throwable ex )
  {
    super(ex);

    this.metodoVerificacion = metodoVerificacion;
  }

  public String getMetodoVerificacion()
  {
    return this.metodoVerificacion;
  }
}
