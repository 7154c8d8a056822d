/*
 * Exercises LCRHelper.filtrarLCR, which picks one CRL for an issuer certificate, and
 * LCRHelper.descargarLCRs, which fetches the CRLs named in a certificate's distribution points and
 * returns a map from each URL to either a CRL or an exception. The download test runs a real HTTPS
 * server on loopback with the JDK's com.sun.net.httpserver. Passing an authority list that does
 * not reach that server's certificate makes the download fail.
 */
package flex.eSign.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import flex.eSign.PKIPrueba;
import flex.eSign.helpers.exceptions.LCRHelperException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class LCRHelperTest {

    @Test
    public void filtrarLCREligeLaMasRecienteDelEmisor() throws Exception {
        PKIPrueba emisor = PKIPrueba.raiz("Emisor");
        PKIPrueba otro = PKIPrueba.raiz("Otro");
        // Same name as the issuer, another key: its CRL is not the issuer's
        PKIPrueba impostor = PKIPrueba.raiz("Emisor");

        X509CRL vieja = emisor.lcr(PKIPrueba.dias(-3));
        X509CRL nueva = emisor.lcr(PKIPrueba.dias(-1));
        // The expected pick is nueva even though the CRLs of otro and impostor carry a later date
        // argument, so a matching issuer name alone must not qualify a CRL.
        assertSame(nueva, LCRHelper.filtrarLCR(emisor.certificado, Arrays.asList(vieja, otro.lcr(PKIPrueba.dias(0)),
                impostor.lcr(PKIPrueba.dias(0)), nueva)));
        // With no matching CRL, and with a null list, the result is null rather than an exception.
        assertNull(LCRHelper.filtrarLCR(emisor.certificado, Arrays.asList(otro.lcr(PKIPrueba.dias(0)))));
        assertNull(LCRHelper.filtrarLCR(emisor.certificado, null));
    }

    @Test
    public void descargarLCRsDejaPorPuntoLaLCROElError() throws Exception {
        PKIPrueba emisor = PKIPrueba.raiz("Emisor");
        X509CRL lcr = emisor.lcr(PKIPrueba.dias(-1));
        // The server certificate is for localhost and is issued by emisor, which also signs the
        // CRL being served.
        HttpsServer https = servidorHttps(emisor.emitir("localhost", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, null, null),
                emisor.certificado, lcr);
        try {
            // The port is the one the system assigned, since the server binds to port 0.
            String url = "https://localhost:" + https.getAddress().getPort() + "/emisor.crl";
            PKIPrueba conHttps = emisor.emitir("Con https", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, url, null);
            assertEquals(lcr, LCRHelper.descargarLCRs(conHttps.certificado, Arrays.asList(emisor.certificado)).get(url));

            Object sinConfianza = LCRHelper.descargarLCRs(conHttps.certificado,
                    Arrays.asList(PKIPrueba.raiz("Otra").certificado)).get(url);
            // Failures for one URL come back as map values rather than being thrown, so the test
            // casts the value and checks the message prefix.
            assertTrue(((Exception) sinConfianza).getMessage().startsWith(LCRHelperException.ERROR_DESCARGA));
        } finally {
            https.stop(0);
        }

        // For an ldap URL the expected error is the download-method one rather than a download
        // failure.
        String ldap = "ldap://localhost/cn=Emisor";
        PKIPrueba conLdap = emisor.emitir("Con ldap", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, ldap, null);
        Object metodo = LCRHelper.descargarLCRs(conLdap.certificado, Arrays.asList(emisor.certificado)).get(ldap);
        assertTrue(((Exception) metodo).getMessage().startsWith(LCRHelperException.ERROR_METODO_DESCARGA));

        PKIPrueba sinPuntos = emisor.emitir("Sin puntos", PKIPrueba.dias(-1), PKIPrueba.dias(30), null, null, null);
        // A certificate without distribution points yields the sentinel key
        // NO_DISTRIBUTION_POINTS, holding an LCRHelperException.
        assertTrue(LCRHelper.descargarLCRs(sinPuntos.certificado, Arrays.asList(emisor.certificado))
                .get(LCRHelper.NO_DISTRIBUTION_POINTS) instanceof LCRHelperException);
    }

    /** An HTTPS server on loopback serving the CRL, with a certificate for localhost. */
    private static HttpsServer servidorHttps(PKIPrueba servidor, X509Certificate emisor, X509CRL lcr) throws Exception {
        // An in-memory PKCS12 store, loaded from nothing, holds the server key with its chain of
        // leaf then issuer; the key manager must be given the same password.
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        llaves.load(null, null);
        llaves.setKeyEntry("servidor", servidor.llaves.getPrivate(), "clave".toCharArray(),
                new Certificate[] { servidor.certificado, emisor });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, "clave".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The CRL is encoded to DER once, and the handler writes those bytes with an exact
        // Content-Length.
        byte[] der = lcr.getEncoded();
        https.createContext("/emisor.crl", intercambio -> {
            intercambio.sendResponseHeaders(200, der.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(der);
            }
        });
        https.start();
        return https;
    }
}
