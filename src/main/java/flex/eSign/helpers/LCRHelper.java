package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.LCRHelperException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Manejo de listas de certificados revocados (LCR)
 */
public class LCRHelper {

    /**
     * Llave con la que descargarLCRs informa que el certificado no indica puntos de distribucion
     */
    public static String NO_DISTRIBUTION_POINTS = "El certificado no indica puntos de distribucion de LCR";

    /**
     * Descarga las LCR de los puntos de distribucion del certificado
     * @param certificado el certificado del que se toman los puntos de distribucion
     * @param autoridadesSSL autoridades de confianza para las descargas por https
     * @return por cada URI de distribucion, la LCR descargada o la LCRHelperException del error
     */
    public static LinkedHashMap<String, Object> descargarLCRs(X509Certificate certificado, List<X509Certificate> autoridadesSSL) {
        LinkedHashMap<String, Object> descargadas = new LinkedHashMap<String, Object>();
        List<String> puntos;
        try {
            puntos = getPuntosDistribucion(certificado);
        } catch (IOException ex) {
            descargadas.put(NO_DISTRIBUTION_POINTS, new LCRHelperException(NO_DISTRIBUTION_POINTS, ex));
            return descargadas;
        }
        if (puntos.isEmpty()) {
            descargadas.put(NO_DISTRIBUTION_POINTS, new LCRHelperException(NO_DISTRIBUTION_POINTS));
        }
        for (String punto : puntos) {
            descargadas.put(punto, descargarLCR(punto, autoridadesSSL));
        }
        return descargadas;
    }

    /**
     * Obtiene de la lista la LCR emitida por el emisor indicado
     * @param emisor el certificado del emisor
     * @param lcrs las LCR disponibles
     * @return la LCR mas reciente (por thisUpdate) emitida y firmada por el emisor, null si no hay
     */
    public static X509CRL filtrarLCR(X509Certificate emisor, List<X509CRL> lcrs) {
        X509CRL resultado = null;
        if (lcrs != null) {
            for (X509CRL lcr : lcrs) {
                if (lcr.getIssuerX500Principal().equals(emisor.getSubjectX500Principal()) && esEmitidaPor(lcr, emisor)
                        && (resultado == null || lcr.getThisUpdate().after(resultado.getThisUpdate()))) {
                    resultado = lcr;
                }
            }
        }
        return resultado;
    }

    /**
     * Carga la LCR contenida en un flujo PEM
     * @param entrada el flujo con la LCR
     * @return la LCR
     * @throws LCRHelperException En caso de que el flujo no contenga una LCR valida
     */
    public static X509CRL cargarLCRPEM(InputStream entrada) throws LCRHelperException {
        try {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(entrada);
        } catch (GeneralSecurityException ex) {
            throw new LCRHelperException(ex);
        }
    }

    private static boolean esEmitidaPor(X509CRL lcr, X509Certificate emisor) {
        try {
            lcr.verify(emisor.getPublicKey());
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }

    private static List<String> getPuntosDistribucion(X509Certificate certificado) throws IOException {
        List<String> puntos = new ArrayList<String>();
        byte[] extension = certificado.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
        if (extension != null) {
            for (DistributionPoint punto : CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extension)).getDistributionPoints()) {
                DistributionPointName nombre = punto.getDistributionPoint();
                if (nombre != null && nombre.getType() == DistributionPointName.FULL_NAME) {
                    for (GeneralName general : GeneralNames.getInstance(nombre.getName()).getNames()) {
                        if (general.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            puntos.add(DERIA5String.getInstance(general.getName()).getString());
                        }
                    }
                }
            }
        }
        return puntos;
    }

    private static Object descargarLCR(String punto, List<X509Certificate> autoridadesSSL) {
        URLConnection conexion;
        try {
            conexion = new URL(punto).openConnection();
        } catch (IOException ex) {
            return new LCRHelperException(LCRHelperException.ERROR_METODO_DESCARGA + " <" + punto + ">", ex);
        }
        try {
            if (conexion instanceof HttpsURLConnection) {
                KeyStore confiables = KeyStore.getInstance(KeyStore.getDefaultType());
                confiables.load(null, null);
                for (X509Certificate autoridad : autoridadesSSL) {
                    confiables.setCertificateEntry(autoridad.getSubjectX500Principal().getName(), autoridad);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(confiables);
                SSLContext contexto = SSLContext.getInstance("TLS");
                contexto.init(null, tmf.getTrustManagers(), null);
                ((HttpsURLConnection) conexion).setSSLSocketFactory(contexto.getSocketFactory());
            }
            try (InputStream entrada = conexion.getInputStream()) {
                return CertificateFactory.getInstance("X.509").generateCRL(entrada);
            }
        } catch (IOException | GeneralSecurityException ex) {
            return new LCRHelperException(LCRHelperException.ERROR_DESCARGA + " <" + punto + ">", ex);
        }
    }
}
