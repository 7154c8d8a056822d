/*
 * Creates and checks digital signatures in three forms: raw signatures through
 * java.security.Signature, CMS/PKCS#7 signed data through BouncyCastle's CMSSignedDataGenerator,
 * and signed PDFs through iText's PdfStamper. All methods are static and share one BouncyCastle
 * provider instance, which the CMS calls receive explicitly, while the raw-signature methods use
 * whatever providers are registered. Output of generarFirmaPKCS7 goes to a verificarFirmaPKCS7
 * overload, and the certificate-taking one is needed when no certificate was embedded. Raw and PDF
 * failures become FirmarEstandardException or eSignException; the PKCS#7 methods let exceptions
 * propagate, except that the detached verifiers return false on CMSException.
 */
package flex.eSign.operators;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

import flex.eSign.exceptions.eSignException;
import flex.eSign.operators.exceptions.FirmarEstandardException;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class FirmaOperator {

    /**
     * Shared provider instance passed directly to the CMS calls; the constructor registers it
     * globally.
     */
    private static Provider bc = new BouncyCastleProvider();

    /**
     * Constructing an instance only registers the provider, which lets name-based lookups such as
     * Signature.getInstance find BouncyCastle algorithms; the static methods never call this
     * constructor themselves.
     */
    public FirmaOperator() {
        Security.addProvider(bc);
    }

    /**
     * Genera la firma usando los algoritmos de encriptación y llave privada
     * especificados.
     *
     * @param data
     * @param privada
     * @param algoritmos
     * @return
     */
    public static byte[] generarFirmaBasica(byte[] data, PrivateKey privada, String algoritmos)
            throws eSignException {
        try {
            // algoritmos is a JCA signature name such as "SHA256withRSA"; an unknown name ends as
            // ERROR_ALGORITMOS_DESCONOCIDOS.
            Signature firmaElectronica = Signature.getInstance(algoritmos);
            // Inicializa la firma con la llave privada
            firmaElectronica.initSign(privada);
            // Genera la firma básica
            firmaElectronica.update(data);
            // Returns bare signature bytes with no certificate or structure around them, so
            // verificarFirmaBasica must be given the same algorithm name and the matching
            // certificate.
            return firmaElectronica.sign();
        } catch (SignatureException ex) {
            Logger.getLogger(FirmaOperator.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmarEstandardException(FirmarEstandardException.ERROR_GENERACION_FIRMA);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(FirmaOperator.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmarEstandardException(FirmarEstandardException.ERROR_LLAVE_PRIVADA_INVALIDA);
        } catch (NoSuchAlgorithmException ex) {
            throw new FirmarEstandardException(FirmarEstandardException.ERROR_ALGORITMOS_DESCONOCIDOS);
        }
    }

    /**
     * Verifica la firma básica usando los algoritmos de encriptación y
     * certificado proporcionado
     *
     * @param data
     * @param firma
     * @param certificado
     * @param algoritmos
     * @return
     */
    public static boolean verificarFirmaBasica(byte[] data, byte[] firma, X509Certificate certificado, String algoritmos)
            throws eSignException {
        try {
            Signature signature = Signature.getInstance(algoritmos);
            // Verification uses the certificate's public key; a critical key usage extension that
            // excludes digital signatures makes initVerify throw InvalidKeyException.
            signature.initVerify(certificado);
            signature.update(data);
            return signature.verify(firma);
        } catch (SignatureException ex) {
            Logger.getLogger(FirmaOperator.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmarEstandardException(FirmarEstandardException.ERROR_VERIFICACION_FIRMA);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(FirmaOperator.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmarEstandardException(FirmarEstandardException.ERROR_CETIFICADO_INVALIDO);
        } catch (NoSuchAlgorithmException ex) {
            throw new FirmarEstandardException(FirmarEstandardException.ERROR_ALGORITMOS_DESCONOCIDOS);
        }
    }

    /**
     * Genera la firma PKCS#7, con los datos, llave privada y otros certificados
     * especificados.
     *
     * @param data
     * @param privada
     * @param certificado
     * @param otrosCertificados
     * @param algoritmoDigest
     * @param detached
     * @param incluirCert
     * @return
     * @throws java.lang.Exception
     */
    public static byte[] generarFirmaPKCS7(byte[] data, PrivateKey privada, X509Certificate certificado, CertStore otrosCertificados, String algoritmoDigest, boolean detached, boolean incluirCert) throws Exception {
        CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
        CMSProcessable content = new CMSProcessableByteArray(data);
        // Common JCA digest names are mapped to the OID strings the generator expects, for example
        // "SHA-256" becomes DIGEST_SHA256; any other value is passed on unchanged and must already
        // be one the generator accepts.
        if (algoritmoDigest.equals("SHA-1")) {
            algoritmoDigest = CMSSignedDataGenerator.DIGEST_SHA1;
        }
        if (algoritmoDigest.equals("SHA-256")) {
            algoritmoDigest = CMSSignedDataGenerator.DIGEST_SHA256;
        }
        if (algoritmoDigest.equals("SHA-384")) {
            algoritmoDigest = CMSSignedDataGenerator.DIGEST_SHA384;
        }
        if (algoritmoDigest.equals("SHA-512")) {
            algoritmoDigest = CMSSignedDataGenerator.DIGEST_SHA512;
        }

        if (incluirCert) {
            // The signer is identified by the issuer and serial number of certificado, and only
            // the certificates in otrosCertificados are embedded, so the single-argument
            // verificarFirmaPKCS7 finds the signer only if that store includes certificado.
            signGen.addSigner(privada, certificado, algoritmoDigest);
            signGen.addCertificatesAndCRLs(otrosCertificados);
        } else {
            // Without embedded certificates the signer is identified by its subject key
            // identifier, taken from the certificate's extension when present and otherwise
            // computed from the public key, so the result must be checked with an overload that
            // takes the certificate.
            byte[] idLlave = certificado.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
            SubjectKeyIdentifier idFirmante = idLlave != null ? new SubjectKeyIdentifierStructure(idLlave) : new SubjectKeyIdentifierStructure(certificado.getPublicKey());
            signGen.addSigner(privada, idFirmante.getKeyIdentifier(), algoritmoDigest);
        }
        // Signs with the bc instance directly, so this works whether or not the provider is
        // registered.
        CMSSignedData signedData = signGen.generate(content, detached, bc);
        return signedData.getEncoded();
    }

    /**
     * Verifica la firma PKCS#7 especificada.
     *
     * @param pkcs7
     * @return
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7(byte[] pkcs7) throws Exception {
        CMSSignedData signature = new CMSSignedData(pkcs7);
        // Only the first signer is checked; any further signers are ignored, and an empty signer
        // set throws NoSuchElementException.
        SignerInformation signer = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
        // Gathers the embedded certificates into a Collection-type CertStore and selects those
        // matching the signer ID; with no match, iter.next() throws instead of the method
        // returning false.
        CertStore cs = signature.getCertificatesAndCRLs("Collection", bc);
        Iterator iter = cs.getCertificates(signer.getSID()).iterator();
        X509Certificate certificado = (X509Certificate) iter.next();
        return signer.verify(certificado, bc);
    }

    /**
     * Verifica la firma PKCS#7 especificada con el certificado proporcionado
     *
     * @param pkcs7
     * @param certificado
     * @return
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7(byte[] pkcs7, X509Certificate certificado) throws Exception {
        CMSSignedData signature = new CMSSignedData(pkcs7);
        SignerInformation signer = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
        // Uses the caller's certificate instead of looking one up, which is how signatures made
        // with incluirCert false are checked; still only the first signer is tried.
        return signer.verify(certificado, bc);
    }

    /**
     * Verifica la firma PKCS#7 desacoplada
     *
     * @param data
     * @param pkcs7
     * @return
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7Detached(byte[] data, byte[] pkcs7) throws Exception {
        try {
            CMSProcessable content = new CMSProcessableByteArray(data);
            // The detached content is supplied separately so the signer's digest can be recomputed
            // over data.
            CMSSignedData signature = new CMSSignedData(content, pkcs7);
            SignerInformation signer = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
            CertStore cs = signature.getCertificatesAndCRLs("Collection", bc);
            Iterator iter = cs.getCertificates(signer.getSID()).iterator();
            X509Certificate certificado = (X509Certificate) iter.next();
            return signer.verify(certificado, bc);
        } catch (CMSException e) {
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Verifica la firma PKCS#7 desacoplada con el certificado proporcionado
     *
     * @param data
     * @param pkcs7
     * @param certificado
     * @return
     * @throws java.lang.Exception
     */
    public static boolean verificarFirmaPKCS7Detached(byte[] data, byte[] pkcs7, X509Certificate certificado) throws Exception {
        try {
            CMSProcessable content = new CMSProcessableByteArray(data);
            CMSSignedData signature = new CMSSignedData(content, pkcs7);
            SignerInformation signer = (SignerInformation) signature.getSignerInfos().getSigners().iterator().next();
            return signer.verify(certificado, bc);
        } catch (CMSException e) {
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Firma un documento PDF.
     *
     * @param pdfIn
     * @param key
     * @param certs
     * @param passLectura
     * @param passEscritura
     * @param razon
     * @param locacion
     * @param contacto
     * @param visible
     * @param imagen
     * @param pagina
     * @return
     * @throws eSignException
     */
    public static byte[] firmarPDFServer(PdfReader pdfIn, PrivateKey key, X509Certificate[] certs, String passLectura, String passEscritura, String razon, String locacion, String contacto, boolean visible, Image imagen, int pagina) throws eSignException {
        try {
            ByteArrayOutputStream pdfSigned = new ByteArrayOutputStream();
            // '\0' keeps the input's PDF version; pdfSigned holds the complete output only after
            // the stamper is closed.
            PdfStamper pdfStamper = PdfStamper.createSignature(pdfIn, pdfSigned, '\0');
            PdfSignatureAppearance sap = pdfStamper.getSignatureAppearance();
            // Attaches the key and certificate chain under the self-signed filter, with no
            // revocation lists.
            sap.setCrypto(key, certs, null, PdfSignatureAppearance.SELF_SIGNED);

            if (visible) {
                sap.setImage(imagen);
                // The visible signature shows imagen in a fixed box from (50,50) to (100,100) on
                // page pagina, in a field named "Firma Electronica".
                sap.setVisibleSignature(new Rectangle(50, 50, 100, 100), pagina, "Firma Electronica");
            }
            if (razon != null) {
                sap.setReason(razon);
            }
            if (locacion != null) {
                sap.setLocation(locacion);
            }
            if (contacto != null) {
                sap.setContact(contacto);
            }
            // Encryption applies only when a read password is given; passEscritura becomes the
            // owner password, true selects 128-bit strength, and the permission value is passed as
            // written.
            if (passLectura != null) {
                pdfStamper.setEncryption(true, passLectura, passEscritura, 2580);
                pdfStamper.setFormFlattening(false);
            }
            // close computes and embeds the signature and finishes writing, so the bytes are read
            // only afterwards; any failure on the way is wrapped in eSignException.
            pdfStamper.close();
            return pdfSigned.toByteArray();
        } catch (Exception ex) {
            throw new eSignException(ex);
        }
    }
}
