/*
 * Checks the revocation status of one end-entity certificate over OCSP using the JDK's PKIX
 * validator. main reads three certificates from fixed files, gets the responder URL for the
 * end-entity certificate from CertificadoHelper, and passes the certificate and the authority list
 * to verificarCadena. That method builds a one-element certification path, anchors it on an
 * authority from the list, turns on revocation and OCSP through JVM-wide security properties, and
 * retries only when the failure is caused by an IOException. Any failure reaches main, which
 * prints the stack trace.
 */
package flex.eSign.test;

import flex.eSign.helpers.CertificadoHelper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class TigerOcsp {
    public static void main(String[] args){
        try{
            X509Certificate certificadoCA;  //CA
            certificadoCA=readCert("/home/usuario/SUSCERTE/ca/certs/ca-certificado.pem");
            
          
            X509Certificate certificadoPSC;  //PSC
            certificadoPSC=readCert("/home/usuario/SUSCERTE/ca/certs/psc-certificado.pem");

            
            X509Certificate certificado;  //certificado c1
            certificado=readCert("/home/usuario/SUSCERTE/ca/certs/c1-certificado.pem");
            
            List<X509Certificate> acList;
            acList=new Vector<X509Certificate>();
            // Order matters: verificarCadena anchors on the last element, so the PSC certificate,
            // added second, becomes the trust anchor.
            acList.add(certificadoCA);
            acList.add(certificadoPSC);
            
            
            List<X509Certificate> certificadoList    = new Vector<X509Certificate>();
            certificadoList.add(certificado);

            URL urlOCSP = CertificadoHelper.getURLOCSP(certificado);
                        
            System.out.println("Iniciando comprobación <" + urlOCSP + ">");
            
            // The URL is passed as text and becomes the OCSP responder override for the whole JVM.
            verificarCadena(certificadoList, acList, urlOCSP.toString());

        } catch (Exception e){
        	
            e.printStackTrace();
        }
    }
    
    
    private static void verificarCadena(
            List<X509Certificate> certificadosVerificar,
            List<X509Certificate> autoridades,
            String ocspURL) throws Exception {
        // Default policy: with maxReintentos 5 and a 2000 ms pause, at most four validation
        // attempts are made.
        verificarCadena(certificadosVerificar, autoridades, ocspURL, 5, 2000);
    }

    private static void verificarCadena(
                List<X509Certificate> certificadosVerificar,
                List<X509Certificate> autoridades,
                String ocspURL,
                int maxReintentos,
                int tiempoAntesReintentar
        ) throws Exception {

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The path holds only the certificates to verify, so in PKIX terms the first one must
            // be issued directly by the trust anchor.
            CertPath certPath = cf.generateCertPath(certificadosVerificar);
            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");

            // Se usa la ultima autoridad de la lista como ancla de confianza
            TrustAnchor anchor = null;
            
            for (X509Certificate autoridad : autoridades)
            		anchor = new TrustAnchor(autoridad, null);

            // Crear los parametros de verificacion
            PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
            // Revocation checking must be on for the ocsp.* security properties below to have any
            // effect.
            params.setRevocationEnabled(true);
            
           // Security properties are global to the JVM, so these settings also apply to any later
           // PKIX validation in the same process.
           Security.setProperty("ocsp.enable", "true");
           Security.setProperty("ocsp.responderURL", ocspURL);

            // Reintentar solo ante errores de comunicacion con el respondedor
            int intentos = 1;
            while (true) {
                try {
                    certPathValidator.validate(certPath, params);
                    break;
                } catch (CertPathValidatorException ex) {
                    // Only network-type causes are retried; any other validation failure, such as
                    // a revoked or untrusted certificate, is rethrown at once.
                    if (ex.getCause() instanceof IOException) {
                        try {
                        	System.out.println(intentos);
                            Thread.sleep(tiempoAntesReintentar);
                            // Trace with maxReintentos 5: after failures one to four the counter
                            // reaches 2, 3, 4 and 5, and at 5 the exception is thrown. An
                            // interrupted sleep skips this increment, so that failure is not
                            // counted.
                            intentos++;
                        } catch (InterruptedException iex) {}
                        if (intentos >= maxReintentos) {
                            throw new Exception(ex);
                        }
                    } else {
                        throw new Exception(ex);
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure, including those already wrapped above, is wrapped again, so callers
            // see nested Exception causes.
            throw new Exception(ex);
        }
    }
    
   private static X509Certificate readCert(String fileName) throws FileNotFoundException, CertificateException  {
    InputStream is = new FileInputStream(fileName);
    BufferedInputStream bis = new BufferedInputStream(is);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
   	// CertificateFactory parses the first certificate in the stream and accepts either DER or
   	// Base64 text with PEM header lines.
   	X509Certificate cert = (X509Certificate)cf.generateCertificate(bis);
    	
   	return cert;
   	}
}
