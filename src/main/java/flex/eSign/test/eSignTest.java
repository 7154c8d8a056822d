/*
 * Manual test that loads an end-entity certificate, a list of authority certificates and several
 * CRLs from fixed files, then runs two checks through VerificadorCertificadoOperador. The first
 * check asks whether the certificate may be used to sign now; only when it is authorized does the
 * second ask whether it was valid at a given signing date. Each result is read through
 * isAutorizado, and a refusal is turned into an eSignException carrying the result details. All
 * errors are caught and printed, and the program then exits.
 */
package flex.eSign.test;

import flex.eSign.exceptions.eSignException;
import flex.eSign.helpers.CertificadoHelper;
import flex.eSign.helpers.LCRHelper;
import flex.eSign.helpers.exceptions.CertificadoHelperException;
import flex.eSign.operadores.VerificadorCertificadoOperador;
import flex.eSign.operadores.componentes.VCConfigGenerarFirmas;
import flex.eSign.operadores.componentes.VCConfigVerificarFirma;
import flex.eSign.operadores.componentes.VCResults;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class eSignTest {
	
	public static void main(String[] args) throws FileNotFoundException, CertificadoHelperException {

		probarVerificarParaFirma();

    
        // The process ends with status 0 even when a check failed, because
        // probarVerificarParaFirma catches and prints every exception itself.
        System.exit(0);
    }
    
    
    private static void probarVerificarParaFirma(){
        try{
        	
        	X509Certificate certificado;  //certificado1 a verificar
            // Each loader returns a list and only its first certificate is kept; an empty list
            // throws IndexOutOfBoundsException, which the catch below prints.
            certificado=CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/certs/c1-certificado.pem")).get(0);
             	
            List<X509Certificate> autoridades = new ArrayList<X509Certificate>();  //cadena de Confianza
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/certs/ca-certificado.pem")).get(0));
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/certs/psc-certificado.pem")).get(0));
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/certs/c1-certificado.pem")).get(0));
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/certs/c2-certificado.pem")).get(0));
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/ACRaiz/CERTIFICADO-RAIZ-SHA384.crt")).get(0));
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/ACRaiz/PSCFII-SHA256.crt")).get(0));
            autoridades.add(CertificadoHelper.cargarCertificadoPEM(new FileInputStream("/home/usuario/SUSCERTE/ACRaiz/PSC-PROCERT-SHA256.crt")).get(0));

            // Old and current CRLs for the same issuers are both handed to the verifier, in this
            // order.
            List<X509CRL> lcrs = new ArrayList<X509CRL>();
            lcrs.add(LCRHelper.cargarLCRPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/crls/psc-crl.pem-old")));
            lcrs.add(LCRHelper.cargarLCRPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/crls/psc-crl.pem")));
            lcrs.add(LCRHelper.cargarLCRPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/crls/ca-crl.pem-old")));
            lcrs.add(LCRHelper.cargarLCRPEM(new FileInputStream("/home/usuario/SUSCERTE/Lab-AC/crls/ca-crl.pem")));
            lcrs.add(LCRHelper.cargarLCRPEM(new FileInputStream("/home/usuario/SUSCERTE/ACRaiz/fii.crl")));
            lcrs.add(LCRHelper.cargarLCRPEM(new FileInputStream("/home/usuario/SUSCERTE/ACRaiz/fii256.crl")));
            
            List<String> ntps = new ArrayList<String>();
            ntps.add("10.16.13.123");
            ntps.add("10.16.13.124");
            
            VCConfigGenerarFirmas vcConfigParaFirmar = new VCConfigGenerarFirmas(certificado, autoridades, lcrs, null);
            // The option is set only on the signing configuration; the verification configuration
            // built below is created without it.
            vcConfigParaFirmar.setIntentarDescargarLCR(true);
            VCResults verificacion = VerificadorCertificadoOperador.verificarParaGenerarFirmas(vcConfigParaFirmar);     
            // A refusal stops the test here, so the date-based check runs only for a certificate
            // authorized to sign.
            if(!verificacion.isAutorizado ())
            throw new eSignException(verificacion.getDetalles()); 
            System.out.println("Autorizado para firmar!");
            
            
            //ahora lo verificamos para los efectos de comprobar las firmas
            Date fechaFirma=new Date ();
            // Date.setYear takes the year minus 1900; month, day and time of day stay those of the
            // current moment.
            fechaFirma.setYear(2020 - 1900);
             
            // Same certificate, authorities and CRLs as the first check, now judged at the signing
            // date instead of the present.
            VCConfigVerificarFirma vcConfigParaVerificar = new VCConfigVerificarFirma(fechaFirma, certificado, autoridades, lcrs);
            verificacion =VerificadorCertificadoOperador.verificarParaVerificarFirmas(vcConfigParaVerificar);
            if(!verificacion.isAutorizado ())
                throw new eSignException(verificacion.getDetalles()); 
            System.out.println("Autorizado para la fecha de la firma!");

                      
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
 
}
