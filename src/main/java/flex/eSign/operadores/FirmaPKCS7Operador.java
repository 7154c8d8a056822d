package flex.eSign.operadores;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Operaciones con firmas en formato PKCS7
 */
public class FirmaPKCS7Operador {
    
    private static Provider bc = new BouncyCastleProvider();
    
    public FirmaPKCS7Operador(){
        Security.addProvider(bc);
    }
    
    /**
     * Generar firma PKCS7
     * @param data datos a firmar
     * @param privada llave privada a usar para firmar
     * @param certificado certificado de la llave privada
     * @param otrosCertificados colección con los demás certificados de la cadena de certificación
     * @param algoritmoHash algoritmo para el hash
     * @param detached indica si la firma genera los datos firmados incluidos con la firma
     * @param incluirCert true si es necesario que se incluyan los certificados otrosCertificados con la firma
     * @return La firma en formato PKCS7
     * @throws java.lang.Exception
     */
    public static byte[] generarFirmaPKCS7( byte[] data, PrivateKey privada, X509Certificate certificado, CertStore otrosCertificados, String algoritmoHash, boolean detached, boolean incluirCert ) throws Exception {
        
        algoritmoHash = algoritmoHash.trim();
        
        //-- Crear generador para firma PKCS7 --//
        CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
        //-- Datos a firmar --//
        CMSProcessable content = new CMSProcessableByteArray(data);  
        
        //-- Obtener algoritmo --//
        if ( algoritmoHash.equals("SHA-1") ){
            algoritmoHash = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_SHA1;
        }
        if ( algoritmoHash.equals( "SHA-256") ){
            algoritmoHash = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_SHA256;
        }
        if ( algoritmoHash.equals("SHA-384") ){
            algoritmoHash = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_SHA384;
        }
        if ( algoritmoHash.equals("SHA-512") ){
            algoritmoHash = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_SHA512;
        }
        
        //-- Configurar para incluir el certificado --//
        if ( incluirCert ){
            signGen.addSigner(privada, certificado, algoritmoHash);
            //-- Agregar otros certificados --//
            signGen.addCertificatesAndCRLs(otrosCertificados);
        }else{
            //-- Identificar al firmante por el identificador de llave de su certificado --//
            byte[] idLlave = certificado.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
            SubjectKeyIdentifier idFirmante = idLlave != null ? new SubjectKeyIdentifierStructure(idLlave) : new SubjectKeyIdentifierStructure(certificado.getPublicKey());
            signGen.addSigner( privada, idFirmante.getKeyIdentifier(), algoritmoHash );
        }
        
        //-- Generar la firma PKCS7 --//
        CMSSignedData signedData = signGen.generate(content, detached, bc);
        return signedData.getEncoded();
        
    }

    /**
     * Verificar una firma PKCS7 con certificado incluido
     * @param pkcs7 La firma en formato PKCS7
     * @return Si es valida contra el certificado dentro del PKCS7
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7( byte[] pkcs7 ) throws Exception {
        //-- Crear objeto firma --//
        CMSSignedData signature = new CMSSignedData(pkcs7);
        
        //-- Obtener el firmante --//
        SignerInformation signer = (SignerInformation)signature.getSignerInfos().getSigners().iterator().next();
        
        //-- Obtener certificado --//
        CertStore cs = signature.getCertificatesAndCRLs("Collection", bc);
        
        Iterator iter = cs.getCertificates(signer.getSID()).iterator();
        X509Certificate certificado = (X509Certificate) iter.next();
        
        //-- Verificar --//
        return signer.verify( certificado, bc );
        
    }

    /**
     * Verificar una firma PKCS7
     * @param pkcs7 la firma en formato PKCS7
     * @param certificado el certificado a utilizar para la verificación
     * @return La validez de la firma respecto al certificado
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7( byte[] pkcs7, X509Certificate certificado ) throws Exception {
        CMSSignedData signature = new CMSSignedData( pkcs7 );
        SignerInformation signer = (SignerInformation)signature.getSignerInfos().getSigners().iterator().next();
        return signer.verify(certificado, bc);
    }
    
    /**
     * Verificar firma PKCS7 detached con certificado incluido
     * @param data los datos contra los que se quiere verificar la firma
     * @param pkcs7 la firma en formato PKCS7
     * @return La validez de la firma PKCS7 basada en el certificado incluido y los datos proporcionados
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7Detached( byte[] data, byte[] pkcs7 ) throws Exception {
        try{
        //-- datos --//
        CMSProcessable content = new CMSProcessableByteArray(data);
        
        CMSSignedData signature = new CMSSignedData(content, pkcs7);
        
        //-- Obtener el firmante --//
        SignerInformation signer = (SignerInformation)signature.getSignerInfos().getSigners().iterator().next();
        
        //-- Obtener certificado --//
        CertStore cs = signature.getCertificatesAndCRLs("Collection", bc);
        
        Iterator iter = cs.getCertificates(signer.getSID()).iterator();
        X509Certificate certificado = (X509Certificate) iter.next();
        
        //-- Verificar --//
        return signer.verify( certificado, bc );
        }catch( CMSException cmse ){
            //-- Asumir que no es la firma correcta --//
            return false;
        }catch( Exception e ){
            throw	e;
        }
        
    }
    
    /**
     * Verificar la firma PKCS7 con los datos y el certificado proporcionados
     * @param data datos para la verificación
     * @param pkcs7 firma en formato PKCS7
     * @param certificado certificado para la verificación
     * @return true si es válida, false en caso contrario
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7Detached( byte[] data, byte[] pkcs7, X509Certificate certificado ) throws Exception {
        try{
            //-- datos --//
            CMSProcessable content = new CMSProcessableByteArray( data );

            CMSSignedData signature = new CMSSignedData(content, pkcs7);

            //-- Obtener el firmante --//
            SignerInformation signer = (SignerInformation)signature.getSignerInfos().getSigners().iterator().next();

            //-- Verificar --//
            return signer.verify( certificado, bc );
            
        }catch( CMSException cmse ){
            //-- Asumir que no es la firma correcta --//
            return false;
        }catch( Exception e ){
            throw	e;
        }
    }
    
}
