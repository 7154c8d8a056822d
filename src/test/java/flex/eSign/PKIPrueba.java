/*
 * Builds a throwaway PKI in memory: roots, intermediate authorities and end certificates all come
 * from one private factory that generates a fresh RSA pair, fills a version 3 certificate and
 * signs it with the issuer's key, or with its own key for a root. Each instance keeps its key pair
 * so it can later issue certificates and CRLs. A counter shared by every instance gives each
 * certificate its serial number, which is what CRL entries and the OCSP index key on.
 */
package flex.eSign;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Test PKI made at test time (committed certificates would expire): a key pair with its
 * certificate, able to issue certificates and CRLs.
 */
public final class PKIPrueba {

    /**
     * Shared by every instance in the JVM and starting at 1, so each certificate made here gets a
     * distinct serial; the atomic increment keeps this true when tests create certificates from
     * several threads.
     */
    private static final AtomicLong SERIES = new AtomicLong(1);

    /**
     * The private key signs everything this instance issues; the public key goes into its
     * certificate.
     */
    public final KeyPair llaves;
    public final X509Certificate certificado;

    private PKIPrueba(KeyPair llaves, X509Certificate certificado) {
        this.llaves = llaves;
        this.certificado = certificado;
    }

    /** A date n days from now (negative: in the past). */
    public static Date dias(int n) {
        // The 24L makes the product long: in int, 25 days already overflows, since 25 × 86,400,000
        // = 2,160,000,000 exceeds 2,147,483,647. Example: dias(-2) is now minus 172,800,000 ms.
        return new Date(System.currentTimeMillis() + n * 24L * 3600 * 1000);
    }

    /** A self-signed authority, valid from a year ago for ten years. */
    public static PKIPrueba raiz(String cn) throws Exception {
        // A null issuer makes the certificate self-signed: issuer equals subject and it is signed
        // with its own new private key.
        return crear(null, cn, dias(-365), dias(3650), true, null, null, null);
    }

    /** An authority issued by this one. */
    public PKIPrueba autoridad(String cn) throws Exception {
        // Marked as a CA like a root, but named and signed by this authority.
        return crear(this, cn, dias(-365), dias(3650), true, null, null, null);
    }

    /**
     * A certificate issued by this authority.
     * @param urlOCSP responder in Authority Information Access, or null
     * @param urlLCR CRL distribution point, or null
     * @param usoPrivada private-key usage period {notBefore, notAfter}, a null bound left out; or null
     */
    public PKIPrueba emitir(String cn, Date desde, Date hasta, String urlOCSP, String urlLCR, Date[] usoPrivada) throws Exception {
        // End certificates pass false, so they carry no basicConstraints extension.
        return crear(this, cn, desde, hasta, false, urlOCSP, urlLCR, usoPrivada);
    }

    private static PKIPrueba crear(PKIPrueba emisor, String cn, Date desde, Date hasta, boolean autoridad,
            String urlOCSP, String urlLCR, Date[] usoPrivada) throws Exception {
        // Each call makes a new 2048-bit RSA pair, so no two certificates share a key.
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        KeyPair llaves = generador.generateKeyPair();
        // Example: cn "Bueno" gives the subject "CN=Bueno,O=flex eSign pruebas".
        X500Principal sujeto = new X500Principal("CN=" + cn + ",O=flex eSign pruebas");

        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(SERIES.getAndIncrement()));
        // The issuer name is the authority's subject, the match CertificadoHelper.getEmisor checks
        // before verifying the signature.
        gen.setIssuerDN(emisor == null ? sujeto : emisor.certificado.getSubjectX500Principal());
        gen.setSubjectDN(sujeto);
        gen.setNotBefore(desde);
        gen.setNotAfter(hasta);
        gen.setPublicKey(llaves.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // The subject key identifier lets a CMS signer be identified by key identifier, which
        // ESignTest's PKCS7 test depends on.
        gen.addExtension(X509Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(llaves.getPublic()));
        if (autoridad) {
            // Marked critical, with the CA flag set.
            gen.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (urlOCSP != null) {
            // A single access description, OCSP with a URI location: the form
            // CertificadoHelper.getURLOCSP looks for.
            gen.addExtension(X509Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, urlOCSP)));
        }
        if (urlLCR != null) {
            GeneralNames nombres = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlLCR));
            // One distribution point whose full name is a URI, the only form LCRHelper collects as
            // a download point.
            gen.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(nombres), null, null) }));
        }
        if (usoPrivada != null) {
            ASN1EncodableVector periodo = new ASN1EncodableVector();
            // The index serves both as array position and as implicit context tag: 0 is notBefore
            // and 1 is notAfter. Example: {null, d} yields a sequence holding only [1] d.
            for (int i = 0; i < 2; i++) {
                if (usoPrivada[i] != null) {
                    periodo.add(new DERTaggedObject(false, i, new DERGeneralizedTime(usoPrivada[i])));
                }
            }
            gen.addExtension(X509Extension.privateKeyUsagePeriod, false, new DERSequence(periodo));
        }
        // Signed by the issuer's private key, or by the new key when there is no issuer.
        X509Certificate certificado = gen.generate(emisor == null ? llaves.getPrivate() : emisor.llaves.getPrivate());
        // Re-decoded from its DER encoding so the returned object comes from a CertificateFactory
        // rather than from the generator.
        return new PKIPrueba(llaves, (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificado.getEncoded())));
    }

    /** A CRL of this authority, issued at thisUpdate, listing the given certificates as revoked a day before. */
    public X509CRL lcr(Date thisUpdate, X509Certificate... revocados) throws Exception {
        // Named by this authority's subject and signed with its private key, so
        // LCRHelper.filtrarLCR accepts it for this authority's certificate.
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(certificado.getSubjectX500Principal());
        gen.setThisUpdate(thisUpdate);
        // nextUpdate is seven days after thisUpdate: 7 × 86,400,000 = 604,800,000 ms later.
        gen.setNextUpdate(new Date(thisUpdate.getTime() + 7 * 24L * 3600 * 1000));
        gen.setSignatureAlgorithm("SHA256withRSA");
        for (X509Certificate revocado : revocados) {
            // Entries match by serial number; each is dated one day before thisUpdate with reason
            // keyCompromise. Example: thisUpdate dias(-1) dates the revocation about two days ago.
            gen.addCRLEntry(revocado.getSerialNumber(), new Date(thisUpdate.getTime() - 24L * 3600 * 1000), CRLReason.keyCompromise);
        }
        // Re-decoded through a CertificateFactory, as with certificates.
        return (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(gen.generate(llaves.getPrivate()).getEncoded()));
    }
}
