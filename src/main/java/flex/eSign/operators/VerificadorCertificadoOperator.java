/*
 * Checks an end-entity X.509 certificate, the first element of its chain, for its validity period,
 * its private key usage period, revocation on supplied CRLs, and its trust chain plus OCSP status
 * against a set of authorities. verificacionCompletaCertificado runs these steps in that order:
 * date checks against local time and optionally an NTP server, then each CRL, then PKIX path
 * validation with an OCSP revocation checker that retries network failures. Results are reported
 * only through exceptions, and the validity and revocation exceptions carry a tag saying how the
 * check was made (LOCAL, NTP, LCR or OCSP). Private key period failures are held back so the later
 * checks still run before they are thrown. All methods are static and share only the class logger.
 */
package flex.eSign.operators;

import flex.eSign.helpers.DERObjectHelper;
import flex.eSign.helpers.NTPHelper;
import flex.eSign.helpers.exceptions.DERObjectHelperException;
import flex.eSign.helpers.exceptions.NTPHelperException;
import flex.eSign.operators.exceptions.CadenaConfianzaException;
import flex.eSign.operators.exceptions.CertificadoInvalidoException;
import flex.eSign.operators.exceptions.CertificadoRevocadoException;
import flex.eSign.operators.exceptions.OCSPServerException;
import flex.eSign.operators.exceptions.PrivadaExpiredException;
import flex.eSign.operators.exceptions.PrivadaInvalidaException;
import flex.eSign.operators.exceptions.PrivadaNotYetValidException;
import flex.eSign.operators.exceptions.VerificadorCertificadoException;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.X509Extension;

public class VerificadorCertificadoOperator {

    private static Logger logger = Logger.getLogger(VerificadorCertificadoOperator.class.getName());
  /**
   * Verificación completa del estado del certificado
   */
  public static void verificacionCompletaCertificado(List<X509Certificate> certACs, List<X509Certificate> certificados,
          List<X509CRL> lcrs, String ocspURL, String ntpServer) throws CertificadoInvalidoException, PrivadaInvalidaException, 
          CertificadoRevocadoException, VerificadorCertificadoException, OCSPServerException, CadenaConfianzaException
  {
      // An empty list fails at once with a VerificadorCertificadoException wrapping a
      // NullPointerException, before any date, CRL or OCSP work is done.
      if(certificados.size()>0){
          // The first element is the certificate under test, the same position PKIX treats as the
          // target when the list becomes a CertPath below.
          X509Certificate certCliente = certificados.get(0);
          // A private key period failure is kept here instead of thrown, so revocation and chain
          // problems, which take precedence, are still detected and reported first.
          PrivadaInvalidaException aux=null;
          try{
              VerificadorCertificadoOperator.verificarFechas(certCliente,ntpServer);
          }catch(PrivadaInvalidaException ex){
              aux = ex;
          }

          // A null CRL list skips the CRL step entirely; each CRL is checked in list order and the
          // first one that lists the certificate as revoked ends the whole verification.
          if(lcrs!=null){
              Iterator iter = lcrs.iterator();
              while(iter.hasNext()){
                VerificadorCertificadoOperator.verificarCertificadoCRL(certCliente,(X509CRL)iter.next());
              }
          }
          verificarCadenaYOCSP(certificados,
                               certACs,
                               ocspURL);
          // Reached only if every CRL and the chain/OCSP validation passed, so a deferred private
          // key failure surfaces last.
          if(aux!=null)
              throw aux;
      }
      else
          throw new VerificadorCertificadoException(new NullPointerException("Empty certificate list"));
  }
  /**
   * Verificar las fechas de la firma, tanto fecha de caducidad del certificado, como de la clave privada.
   */
  public static void verificarFechas(X509Certificate certificado,String ntpServer) throws CertificadoInvalidoException, PrivadaInvalidaException, VerificadorCertificadoException
  {
    try
    {
        PrivadaInvalidaException aux=null;
        // The certificate validity check throws straight away, so if it fails locally, the NTP
        // server is never queried.
        Date fechaActual = new Date(System.currentTimeMillis());

        verificarFechaCertificado( certificado
                                  ,fechaActual
                                  ,CertificadoInvalidoException.METODO_VERIFICACION_LOCAL );
        try{
            verificarCaducidadClavePrivada( certificado
                                          ,fechaActual
                                          ,CertificadoInvalidoException.METODO_VERIFICACION_LOCAL );
        }catch(PrivadaInvalidaException ex){
            aux = ex;
        }
        
        // With an NTP server both checks are repeated against its time; a private key failure from
        // the NTP pass replaces the local one, so when both fail the NTP-tagged exception is
        // thrown.
        if(ntpServer!=null){
            fechaActual = NTPHelper.getDateTime(ntpServer);
            verificarFechaCertificado( certificado
                                      ,fechaActual
                                      ,CertificadoInvalidoException.METODO_VERIFICACION_NTP );
            try{
                verificarCaducidadClavePrivada( certificado
                                               ,fechaActual
                                               ,CertificadoInvalidoException.METODO_VERIFICACION_NTP );
            }catch(PrivadaInvalidaException ex){
                aux = ex;
            }
        }
        
        if(aux!=null)
            throw aux;
    }
    catch(NTPHelperException ex)
    {
      throw new VerificadorCertificadoException(VerificadorCertificadoException.ERROR_NTP,ex);
    }
  }

  public static void verificarFechaCertificado( X509Certificate certificado
                                               ,Date fechaActual
                                               ,String metodoVerificacion ) throws CertificadoInvalidoException
  {
    try
    {
        // Logged once per call, so a full verification with NTP logs this line twice.
        logger.log(Level.INFO, "Verificando caducidad de certificado contra {0}.", metodoVerificacion);
        // checkValidity throws when fechaActual is before notBefore or after notAfter; both cases
        // become a CertificadoInvalidoException carrying the method tag, with the original
        // exception as cause.
        certificado.checkValidity( fechaActual );
    }
    catch(CertificateNotYetValidException | CertificateExpiredException ex)
    {
        throw new CertificadoInvalidoException(metodoVerificacion,ex);
    }
  }

  public static void verificarCaducidadClavePrivada( X509Certificate certificado
                                                    ,Date fechaActual
                                                    ,String metodoVerificacion ) throws PrivadaInvalidaException
  {
    try
    {
        logger.log(Level.INFO,"Verificando caducidad de clave privada contra {0}.",metodoVerificacion);
        // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so
        // the first parse yields that wrapper and the next step unwraps it to reach the
        // PrivateKeyUsagePeriod sequence.
        DERObject derObject = DERObjectHelper.toDERObject(certificado.getExtensionValue(X509Extension.privateKeyUsagePeriod.getId()));
        if (derObject instanceof DEROctetString) {
          DEROctetString derOctetString = (DEROctetString) derObject;
          derObject = DERObjectHelper.toDERObject(derOctetString.getOctets());
        }

        PrivateKeyUsagePeriod periodo = PrivateKeyUsagePeriod.getInstance(derObject);

        // Either bound may be absent and is then not checked; for example, with notAfter set to
        // the end of 2020 and fechaActual in 2021, only the second test fires and
        // PrivadaExpiredException is wrapped as cause.
        if (periodo.getNotBefore() != null && fechaActual.before(periodo.getNotBefore().getDate()))
          throw new PrivadaInvalidaException(metodoVerificacion, new PrivadaNotYetValidException());

        if (periodo.getNotAfter() != null && fechaActual.after(periodo.getNotAfter().getDate()))
          throw new PrivadaInvalidaException(metodoVerificacion, new PrivadaExpiredException());
    }
    catch(DERObjectHelperException | ParseException | NullPointerException ex)
    {
        // Sin periodo de uso legible de la clave privada no se verifica
    }
  }

  public static void verificarCertificadoCRL( X509Certificate certificado
                                             ,X509CRL lcr ) throws CertificadoRevocadoException {
    // A null CRL is ignored rather than treated as a failure.
    if(lcr!=null)
    {
        X509CRLEntry registro = null;
        // The entry is fetched only after isRevoked confirms it, and its date, reason and issuer
        // go into the exception; no entry extensions are passed for CRL revocations.
        if ( lcr.isRevoked(certificado) )
            registro = lcr.getRevokedCertificate(certificado);

        if (registro != null)
          throw  new CertificadoRevocadoException(CertificadoRevocadoException.METODO_VERIFICACION_LCR
                                                 ,registro.getRevocationDate()
                                                 ,registro.getRevocationReason()
                                                 ,registro.getCertificateIssuer()
                                                 ,null);
    }
  }

    public static void verificarCadenaYOCSP(List<X509Certificate> certificadosVerificar, List<X509Certificate> autoridades, String responderUrl) 
      throws VerificadorCertificadoException, CertificadoRevocadoException, OCSPServerException, CadenaConfianzaException
    {
      // Defaults to three validation attempts with 2000 ms between them.
      verificarCadenaYOCSP(certificadosVerificar,autoridades,responderUrl,3,2000);
    }
  /**
   * Crea un <code>CertPathValidator</code> y verifica la validez del certificado
   */
  public static void verificarCadenaYOCSP(List<X509Certificate> certificadosVerificar, List<X509Certificate> autoridades, String ocspURL
                                          ,int maxReintentos, int tiempoAntesReintentar) throws CertificadoRevocadoException, VerificadorCertificadoException, OCSPServerException, CadenaConfianzaException
  {
    try
    {
      // Crear el certificate path desde los valores recibidos
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // The list must be ordered from the target certificate up toward, but not including, a trust
      // anchor, as PKIX expects.
      CertPath certPath = cf.generateCertPath(certificadosVerificar);

      //Crear el validador
      CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");

      Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
      for(X509Certificate cert : autoridades){
        // Every authority becomes an anchor with no name constraints, and any of them may
        // terminate the path.
        anchors.add(new TrustAnchor(cert, null));
      }
      // PKIXParameters rejects an empty anchor set, so this case is reported as a trust chain
      // failure before the parameters are built.
      if(anchors.isEmpty())
          throw new CadenaConfianzaException(new Exception("No se encontraron autoridades de confianza."));
        
      //Crear parametros de configuracion
      PKIXParameters params = new PKIXParameters(anchors);
      params.setRevocationEnabled(true);

      //Habilitar comprobación mediante OCSP
      PKIXRevocationChecker revocacion = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();
      //Configurar el servidor al cual se dirigira
      revocacion.setOcspResponder(URI.create(ocspURL));
      // NO_FALLBACK stops the checker from switching to CRLs when OCSP fails, so an unreachable
      // responder ends as an IOException cause and goes to the retry branch.
      revocacion.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
      params.addCertPathChecker(revocacion);

      int intentos = 1;
      // The loop ends only by returning on success or by throwing one of the mapped exceptions.
      while (true) {
        try
        {
          //Validar el path
            logger.log(Level.INFO,"Verificando cadena de confianza y ejecutando validación OCSP contra {0}",ocspURL);
            certPathValidator.validate(certPath, params);
            logger.log(Level.INFO,"Certificado verificado.");
            return;
        }
        catch(CertPathValidatorException ex)
        {
          // Only an IOException cause, such as a network failure reaching the responder, is
          // retried; every other validation failure is final on the first attempt.
          if (ex.getCause() instanceof IOException){
            try
            {
              // The wait happens before the attempt count is checked, so the last failure also
              // waits; with the defaults there are three attempts and about 6 seconds of sleeping
              // before OCSPServerException.
              Thread.sleep(tiempoAntesReintentar);
              // Post-increment compares the count before it grows: with maxReintentos 3, the
              // failures compare 1, 2 and then 3, and the third one throws.
              if(intentos++ == maxReintentos)
                throw new OCSPServerException();
              
              logger.log(Level.INFO,"Reintentando.");
            }
            catch(InterruptedException ex2){
              // The interrupt flag is restored before giving up, so callers can still see the
              // interruption.
              Thread.currentThread().interrupt();
              throw new OCSPServerException();
            }
            // Covers maxReintentos below 1: with 0, the first comparison is 1 == 0, the count
            // becomes 2, and this check throws after one attempt.
            if(intentos > maxReintentos)
              throw new OCSPServerException();
          }
          else
          {
            // An OCSP response reporting revocation arrives as this cause, and its date, reason,
            // authority and extensions are copied into an OCSP-tagged revocation exception.
            if (ex.getCause() instanceof CertificateRevokedException) {
              CertificateRevokedException e = (CertificateRevokedException) ex.getCause();
              throw new CertificadoRevocadoException(CertificadoRevocadoException.METODO_VERIFICACION_OCSP
                                                    ,e.getRevocationDate()
                                                    ,e.getRevocationReason()
                                                    ,e.getAuthorityName()
                                                    ,e.getExtensions());
            } else
                throw new CadenaConfianzaException(ex);
          }
        }
      }
    }
    catch(CertificateException ex){
        // A CertificadoRevocadoException caught here is rethrown unchanged; any other certificate
        // error, for example from building the CertPath, becomes a generic OCSP request error.
        if (ex instanceof CertificadoRevocadoException)
            throw (CertificadoRevocadoException) ex;
        else
            throw new VerificadorCertificadoException(VerificadorCertificadoException.ERROR_OCSP_REQUEST);
    
    }
    catch(NoSuchAlgorithmException ex){
      throw new VerificadorCertificadoException(VerificadorCertificadoException.ERROR_OCSP_REQUEST);
    }
    catch(InvalidAlgorithmParameterException ex){
      throw new VerificadorCertificadoException(VerificadorCertificadoException.ERROR_OCSP_REQUEST);
    }
    catch(IllegalArgumentException ex){
      //La URL del servidor OCSP no es una URI valida
      throw new CadenaConfianzaException(ex);
    }
  }
}
