/*
 * Builds the chain Raiz, Intermedia and three end certificates, a CRL from Intermedia, an HTTP
 * server that serves that CRL, and an openssl OCSP responder that answers for Intermedia's
 * certificates. The URLs are fixed first because they are embedded in the certificates, and the
 * responder starts last because its index is written from those certificates. One shared instance
 * is made on first get() and lives until the JVM exits, when a shutdown hook stops both services.
 */
package flex.eSign;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The test PKI of the certificate checks and the real services they talk to on 127.0.0.1:
 * openssl's OCSP responder (for the certificates of "Intermedia") and an HTTP server serving
 * its CRL. Started once per test run; NTP is chronyd, started by run-tests.sh.
 */
public final class ServiciosPrueba {

    /**
     * Created lazily by get() and never replaced.
     */
    private static ServiciosPrueba servicios;

    public final PKIPrueba raiz;
    public final PKIPrueba intermedia;
    /** Good certificate: OCSP responder and CRL distribution point on loopback. */
    public final PKIPrueba bueno;
    /** Revoked two days ago, at the responder and on the CRL. */
    public final PKIPrueba revocado;
    /** Its responder URL points at a port where nothing listens. */
    public final PKIPrueba sinRespondedor;
    public final X509CRL lcr;
    public final String urlOCSP;
    public final String urlLCR;
    /** Nothing listens on its port. */
    public final String urlSinRespondedor;
    /**
     * The date the OCSP index reports for the revocation; the CRL dates it separately at its
     * thisUpdate minus one day, also about two days ago.
     */
    public final Date fechaRevocacion = PKIPrueba.dias(-2);
    /**
     * Incremented on each CRL request, so tests can tell whether a download happened.
     */
    public final AtomicInteger descargasLCR = new AtomicInteger();

    private ServiciosPrueba() throws Exception {
        // Port 0 lets the OS choose a free port, read back on the next line to build the CRL URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        urlLCR = "http://127.0.0.1:" + http.getAddress().getPort() + "/intermedia.crl";
        // The port is chosen here and only bound later by openssl.
        int puertoOCSP = puertoLibre();
        urlOCSP = "http://127.0.0.1:" + puertoOCSP + "/";
        // No service is ever started on this port, so connections to it fail.
        urlSinRespondedor = "http://127.0.0.1:" + puertoLibre() + "/";

        raiz = PKIPrueba.raiz("Raiz");
        intermedia = raiz.autoridad("Intermedia");
        // Bueno and Revocado carry both the responder and the CRL URL; Sin respondedor carries
        // only the unused responder URL and no distribution point.
        bueno = intermedia.emitir("Bueno", PKIPrueba.dias(-30), PKIPrueba.dias(365), urlOCSP, urlLCR, null);
        revocado = intermedia.emitir("Revocado", PKIPrueba.dias(-30), PKIPrueba.dias(365), urlOCSP, urlLCR, null);
        sinRespondedor = intermedia.emitir("Sin respondedor", PKIPrueba.dias(-30), PKIPrueba.dias(365), urlSinRespondedor, null, null);
        lcr = intermedia.lcr(PKIPrueba.dias(-1), revocado.certificado);

        byte[] lcrDER = lcr.getEncoded();
        // Every request gets the same DER bytes, encoded once before the server starts.
        http.createContext("/intermedia.crl", intercambio -> {
            descargasLCR.incrementAndGet();
            // The body length is known, so it is sent with a fixed Content-Length.
            intercambio.sendResponseHeaders(200, lcrDER.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(lcrDER);
            }
        });
        http.start();

        Process respondedor = iniciarRespondedor(puertoOCSP);
        // The singleton lasts the whole run, so both services are stopped only at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            respondedor.destroy();
            http.stop(0);
        }));
    }

    /**
     * Synchronized so concurrent callers build only one set of services and ports.
     */
    public static synchronized ServiciosPrueba get() throws Exception {
        if (servicios == null) {
            servicios = new ServiciosPrueba();
        }
        return servicios;
    }

    private static int puertoLibre() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** openssl ocsp with an index in openssl's CA database format, signing as the issuer. */
    private Process iniciarRespondedor(int puerto) throws Exception {
        File dir = Files.createTempDirectory("ocsp").toFile();
        // openssl's CA database stores dates as yyMMddHHmmss with a Z suffix, hence the UTC zone;
        // local time would shift them.
        SimpleDateFormat fecha = new SimpleDateFormat("yyMMddHHmmss'Z'");
        fecha.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder indice = new StringBuilder();
        // Only Bueno and Revocado are indexed; Sin respondedor is never asked for here.
        for (PKIPrueba emitido : new PKIPrueba[] { bueno, revocado }) {
            X509Certificate c = emitido.certificado;
            String serie = c.getSerialNumber().toString(16).toUpperCase();
            // One tab-separated line per certificate: status V or R, expiry, revocation date with
            // reason (empty when valid), hex serial, file name "unknown", and subject.
            indice.append(emitido == revocado ? "R" : "V").append('\t').append(fecha.format(c.getNotAfter())).append('\t')
                    .append(emitido == revocado ? fecha.format(fechaRevocacion) + ",keyCompromise" : "").append('\t')
                    .append(serie.length() % 2 == 1 ? "0" + serie : serie).append("\tunknown\t/")
                    .append(c.getSubjectX500Principal().getName()).append('\n');
        }
        Files.writeString(new File(dir, "index.txt").toPath(), indice);
        Files.writeString(new File(dir, "ca.pem").toPath(), pem("CERTIFICATE", intermedia.certificado.getEncoded()));
        // The key's encoding is PKCS#8, which matches the "PRIVATE KEY" PEM label.
        Files.writeString(new File(dir, "ca.key").toPath(), pem("PRIVATE KEY", intermedia.llaves.getPrivate().getEncoded()));

        // Intermedia signs the responses itself and is also the CA checked, with responses valid
        // for one day.
        Process proceso = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(puerto),
                "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem", "-ndays", "1")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "ocsp.log")).start();
        File log = new File(dir, "ocsp.log");
        // Polls up to 100 times at 100 ms, about ten seconds, stopping early if the process exits.
        for (int i = 0; i < 100 && proceso.isAlive(); i++) {
            // Readiness from its log: a probing connection that sends nothing would block it
            if (log.exists() && Files.readString(log.toPath()).contains("waiting for OCSP client connections")) {
                return proceso;
            }
            Thread.sleep(100);
        }
        // Not ready in time, or exited: the process is killed and construction fails.
        proceso.destroy();
        throw new IllegalStateException("openssl ocsp no responde en " + urlOCSP);
    }

    private static String pem(String tipo, byte[] der) {
        // The MIME encoder breaks the Base64 into lines of at most 76 characters.
        return "-----BEGIN " + tipo + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + tipo + "-----\n";
    }
}
