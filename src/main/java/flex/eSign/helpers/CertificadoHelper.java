package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.CertificadoHelperException;
import flex.eSign.operadores.exceptions.CadenaConfianzaException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Manejo de certificados X.509
 */
public class CertificadoHelper {

    /**
     * Obtiene la URL del responedor OCSP indicada en la extension Authority Information Access
     * @param certificado el certificado a consultar
     * @return la URL del responedor OCSP
     * @throws CertificadoHelperException En caso de que el certificado no indique responedor OCSP
     */
    public static URL getURLOCSP(X509Certificate certificado) throws CertificadoHelperException {
        byte[] extension = certificado.getExtensionValue(X509Extension.authorityInfoAccess.getId());
        if (extension != null) {
            try {
                AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(X509ExtensionUtil.fromExtensionValue(extension));
                for (AccessDescription descripcion : aia.getAccessDescriptions()) {
                    GeneralName ubicacion = descripcion.getAccessLocation();
                    if (descripcion.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
                            && ubicacion.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        return new URL(DERIA5String.getInstance(ubicacion.getName()).getString());
                    }
                }
            } catch (IOException ex) {
                throw new CertificadoHelperException(ex);
            }
        }
        throw new CertificadoHelperException("El certificado no indica responedor OCSP");
    }

    /**
     * Obtiene de la lista la autoridad que emitio el certificado
     * @param certificado el certificado emitido
     * @param autoridades los certificados de las autoridades
     * @return el certificado cuyo sujeto es el emisor del certificado y cuya llave verifica su firma
     * @throws CadenaConfianzaException En caso de que ninguna autoridad lo haya emitido
     */
    public static X509Certificate getEmisor(X509Certificate certificado, List<X509Certificate> autoridades) throws CadenaConfianzaException {
        if (autoridades != null) {
            for (X509Certificate autoridad : autoridades) {
                if (autoridad.getSubjectX500Principal().equals(certificado.getIssuerX500Principal())) {
                    try {
                        certificado.verify(autoridad.getPublicKey());
                        return autoridad;
                    } catch (GeneralSecurityException ex) {
                        // Mismo nombre pero otra llave, no es el emisor
                    }
                }
            }
        }
        throw new CadenaConfianzaException(CadenaConfianzaException.NO_AUTORIDADES);
    }

    /**
     * Extrae de las autoridades la cadena de confianza del certificado, de emisor en emisor hasta
     * una raiz autofirmada o hasta el primer emisor que no este en la lista
     * @param certificado el certificado a verificar
     * @param autoridades los certificados de las autoridades de confianza
     * @return la cadena iniciando por la raiz, el emisor directo del certificado queda al final
     * @throws CadenaConfianzaException En caso de que ninguna autoridad haya emitido el certificado
     */
    public static List<X509Certificate> filtrarAutoridades(X509Certificate certificado, List<X509Certificate> autoridades) throws CadenaConfianzaException {
        LinkedList<X509Certificate> cadena = new LinkedList<X509Certificate>();
        X509Certificate emisor = getEmisor(certificado, autoridades);
        while (!cadena.contains(emisor)) {
            cadena.addFirst(emisor);
            try {
                emisor = getEmisor(emisor, autoridades);
            } catch (CadenaConfianzaException ex) {
                break;
            }
        }
        return cadena;
    }

    /**
     * Obtiene el nombre comun (CN) del sujeto del certificado
     * @param certificado el certificado
     * @return el CN del sujeto, null si no tiene
     */
    public static String getCN(X509Certificate certificado) {
        Vector valores = new X509Name(certificado.getSubjectX500Principal().getName()).getValues(X509Name.CN);
        return valores.isEmpty() ? null : (String) valores.get(0);
    }

    /**
     * Carga los certificados contenidos en un flujo PEM
     * @param entrada el flujo con los certificados
     * @return los certificados en el orden en que aparecen
     * @throws CertificadoHelperException En caso de que el flujo no contenga certificados validos
     */
    @SuppressWarnings("unchecked")
    public static List<X509Certificate> cargarCertificadoPEM(InputStream entrada) throws CertificadoHelperException {
        try {
            return new ArrayList<X509Certificate>((Collection<X509Certificate>) CertificateFactory.getInstance("X.509").generateCertificates(entrada));
        } catch (CertificateException ex) {
            throw new CertificadoHelperException(ex);
        }
    }
}
