/*
 * Drives VerificadorCertificadoOperador against shared services from ServiciosPrueba. These are a
 * root and an intermediate, a good and a revoked certificate, an OCSP responder, a CRL endpoint
 * that counts downloads, an NTP source on loopback, and a responder URL where nothing answers.
 * Each test builds a VCConfigGenerarFirmas or a VCConfigVerificarFirma, toggles its options and
 * reads the VCResults. The detail text of a result ends with a tag naming the check that decided,
 * such as [OCSP], [LCR], [LOCAL] or [Fecha de Firma].
 */
package flex.eSign.operadores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flex.eSign.PKIPrueba;
import flex.eSign.ServiciosPrueba;
import flex.eSign.operadores.componentes.VCConfigGenerarFirmas;
import flex.eSign.operadores.componentes.VCConfigVerificarFirma;
import flex.eSign.operadores.componentes.VCResults;
import flex.eSign.operadores.exceptions.CadenaConfianzaException;

import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class VerificadorCertificadoOperadorTest {

    private static ServiciosPrueba s;
    private static List<X509Certificate> autoridades;

    @BeforeClass
    public static void iniciarServicios() throws Exception {
        s = ServiciosPrueba.get();
        autoridades = Arrays.asList(s.raiz.certificado, s.intermedia.certificado);
    }

    private static VCResults generar(PKIPrueba certificado, List<X509CRL> lcrs, List<String> ntp) {
        // Leaves every option at the constructor's defaults, under which OCSP is consulted, as
        // autorizaCertificadoBuenoConOCSP shows.
        return VerificadorCertificadoOperador.verificarParaGenerarFirmas(
                new VCConfigGenerarFirmas(certificado.certificado, autoridades, lcrs, ntp));
    }

    @Test
    public void autorizaCertificadoBuenoConOCSP() {
        VCResults r = generar(s.bueno, null, null);
        assertTrue(r.getDetalles(), r.isAutorizado());
        assertTrue(r.getDetalles().contains("Certificado contra OCSP"));
        // The responder is given to this validation alone, not to the whole JVM
        assertNull(Security.getProperty("ocsp.enable"));
        assertNull(Security.getProperty("ocsp.responderURL"));
    }

    @Test
    public void rechazaCertificadoRevocadoEnElRespondedor() {
        VCResults r = generar(s.revocado, null, null);
        assertFalse(r.isAutorizado());
        // The detail must start with the revocation date known to the services, so the message
        // format is part of what is tested.
        assertTrue(r.getDetalles(), r.getDetalles().startsWith("Certificado revocado el " + s.fechaRevocacion));
        assertTrue(r.getDetalles(), r.getDetalles().endsWith("[OCSP]"));
    }

    @Test
    public void rechazaCertificadoEnLaLCRDada() {
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(s.revocado.certificado, autoridades,
                Collections.singletonList(s.lcr), null);
        // OCSP is switched off so the supplied CRL decides; the same config, with only the
        // certificate swapped, then authorizes the good one.
        config.setVerificarContraOCSP(false);
        VCResults r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        assertTrue(r.getDetalles(), r.getDetalles().endsWith("[LCR]"));

        config.setCertificado(s.bueno.certificado);
        assertTrue(VerificadorCertificadoOperador.verificarParaGenerarFirmas(config).isAutorizado());
    }

    @Test
    public void descargaLaLCRDelPuntoDeDistribucion() {
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(s.revocado.certificado, autoridades,
                Collections.<X509CRL>emptyList(), null);
        config.setVerificarContraOCSP(false);
        // With an empty CRL list and downloading allowed, the CRL must come from the certificate's
        // distribution point, and the counter shows exactly one fetch.
        config.setIntentarDescargarLCR(true);
        int antes = s.descargasLCR.get();
        VCResults r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        assertTrue(r.getDetalles(), r.getDetalles().endsWith("[LCR]"));
        assertEquals(antes + 1, s.descargasLCR.get());
    }

    @Test
    public void sinFechaNTPNiDelHostSeVerificaConLaFechaLocal() {
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(s.revocado.certificado, autoridades,
                Collections.singletonList(s.lcr), Collections.singletonList("ntp.invalido"));
        // The NTP host gives no date and that failure is tolerated, and host-date checking is off,
        // so verification proceeds on the local date and the CRL still rejects.
        config.setVerificarFechaContraHost(false);
        config.setInvalidoSiFallaNTP(false);
        config.setVerificarContraOCSP(false);
        VCResults r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        assertTrue(r.getDetalles(), r.getDetalles().endsWith("[LCR]"));
    }

    @Test
    public void tomaLaFechaDelServidorNTP() {
        // Success must be reported with the NTP date check named in the details.
        VCResults r = generar(s.bueno, null, Collections.singletonList("127.0.0.1"));
        assertTrue(r.getDetalles(), r.isAutorizado());
        assertTrue(r.getDetalles().contains("Fechas del Certificado contra fuente NTP"));
    }

    @Test
    public void verificaFirmaSegunLaFechaDeRevocacion() {
        // The revoked certificate passes for a signature dated dias(-5) but fails for one dated
        // dias(-1), so the test expects revocation status to be judged at the signing date and the
        // revocation to fall between the two.
        VCConfigVerificarFirma antes = new VCConfigVerificarFirma(PKIPrueba.dias(-5), s.revocado.certificado, autoridades, null);
        // The same config is verified twice, once for the failure message and once for the flag.
        assertTrue(VerificadorCertificadoOperador.verificarParaVerificarFirmas(antes).getDetalles(),
                VerificadorCertificadoOperador.verificarParaVerificarFirmas(antes).isAutorizado());

        VCConfigVerificarFirma despues = new VCConfigVerificarFirma(PKIPrueba.dias(-1), s.revocado.certificado, autoridades, null);
        VCResults r = VerificadorCertificadoOperador.verificarParaVerificarFirmas(despues);
        assertFalse(r.isAutorizado());
        assertTrue(r.getDetalles(), r.getDetalles().endsWith("[OCSP]"));
    }

    @Test
    public void rechazaFirmaFueraDeLaVigenciaDelCertificado() {
        // A signing date of dias(-60) falls outside the good certificate's validity, and the tag
        // names the signing date as the deciding check.
        VCResults r = VerificadorCertificadoOperador.verificarParaVerificarFirmas(
                new VCConfigVerificarFirma(PKIPrueba.dias(-60), s.bueno.certificado, autoridades, null));
        assertFalse(r.isAutorizado());
        assertEquals("Certificado inválido (fuera de periodo de uso) [Fecha de Firma]", r.getDetalles());
    }

    @Test
    public void autorizaFirmaHechaAntesDeQueVencieraElCertificado() throws Exception {
        // The certificate is valid from dias(-60) to dias(-30) and signed at dias(-45); it is
        // expired by now, yet it must be authorized because the signing date lies inside its
        // window.
        PKIPrueba vencido = s.intermedia.emitir("Vencido despues", PKIPrueba.dias(-60), PKIPrueba.dias(-30), null, null, null);
        VCResults r = VerificadorCertificadoOperador.verificarParaVerificarFirmas(
                new VCConfigVerificarFirma(PKIPrueba.dias(-45), vencido.certificado, autoridades, null));
        assertTrue(r.getDetalles(), r.isAutorizado());
    }

    @Test
    public void rechazaCertificadoVencidoOAunNoVigente() throws Exception {
        PKIPrueba vencido = s.intermedia.emitir("Vencido", PKIPrueba.dias(-60), PKIPrueba.dias(-30), null, null, null);
        PKIPrueba futuro = s.intermedia.emitir("Futuro", PKIPrueba.dias(30), PKIPrueba.dias(60), null, null, null);
        // Expired and not-yet-valid certificates get the same message with the LOCAL tag.
        for (PKIPrueba certificado : new PKIPrueba[] { vencido, futuro }) {
            VCResults r = generar(certificado, null, null);
            assertFalse(r.isAutorizado());
            assertEquals("Certificado inválido (fuera de periodo de uso) [LOCAL]", r.getDetalles());
        }
    }

    @Test
    public void rechazaClavePrivadaFueraDeSuPeriodoDeUso() throws Exception {
        // The last argument is the private key's usage window as a start and end pair; a null
        // start with a past end must still reject.
        PKIPrueba vencida = s.intermedia.emitir("Privada vencida", PKIPrueba.dias(-30), PKIPrueba.dias(365), null, null,
                new Date[] { PKIPrueba.dias(-30), PKIPrueba.dias(-1) });
        PKIPrueba futura = s.intermedia.emitir("Privada futura", PKIPrueba.dias(-30), PKIPrueba.dias(365), null, null,
                new Date[] { PKIPrueba.dias(1), PKIPrueba.dias(30) });
        PKIPrueba soloFin = s.intermedia.emitir("Privada sin inicio", PKIPrueba.dias(-30), PKIPrueba.dias(365), null, null,
                new Date[] { null, PKIPrueba.dias(-1) });
        PKIPrueba vigente = s.intermedia.emitir("Privada vigente", PKIPrueba.dias(-30), PKIPrueba.dias(365), null, null,
                new Date[] { PKIPrueba.dias(-1), PKIPrueba.dias(30) });
        // The past, future and end-only windows all reject with the same message, while the window
        // running from dias(-1) to dias(30) authorizes.
        for (PKIPrueba certificado : new PKIPrueba[] { vencida, futura, soloFin }) {
            VCResults r = generar(certificado, null, null);
            assertFalse(r.isAutorizado());
            assertEquals("Clave privada inválida (fuera de periodo de uso) [LOCAL]", r.getDetalles());
        }
        assertTrue(generar(vigente, null, null).isAutorizado());
    }

    @Test
    public void rechazaSinAutoridadDeConfianza() throws Exception {
        // A chain that reaches none of the given authorities and a null authority list both give
        // exactly the NO_AUTORIDADES message.
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(s.bueno.certificado,
                Collections.singletonList(PKIPrueba.raiz("Otra raiz").certificado), null, null);
        VCResults r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        assertEquals(CadenaConfianzaException.NO_AUTORIDADES, r.getDetalles());

        config.setAutoridades(null);
        assertEquals(CadenaConfianzaException.NO_AUTORIDADES,
                VerificadorCertificadoOperador.verificarParaGenerarFirmas(config).getDetalles());
    }

    @Test
    public void respondedorQueNoContestaSeReintentaYDecideLaConfiguracion() {
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(s.sinRespondedor.certificado, autoridades, null, null);
        // Three attempts one millisecond apart against a responder that never answers; the count
        // appears in the message, and invalidoSiFallaOCSP decides whether that failure rejects.
        config.setIntentosOCSP(3);
        config.setMilesimasSegundosAntesDeReintentar(1);
        config.setInvalidoSiFallaOCSP(true);
        VCResults r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        assertEquals("Se realizaron 3 intentos y no se obtuvo respuesta OCSP", r.getDetalles());

        config.setInvalidoSiFallaOCSP(false);
        assertTrue(VerificadorCertificadoOperador.verificarParaGenerarFirmas(config).isAutorizado());
    }

    @Test
    public void respondedorQueNoContestaNoSeSustituyeConLaLCRDelCertificado() throws Exception {
        // Even with a CRL distribution point in the certificate, a silent responder still rejects
        // under invalidoSiFallaOCSP rather than falling back to the CRL.
        PKIPrueba conLCR = s.intermedia.emitir("Sin respondedor con LCR", PKIPrueba.dias(-30), PKIPrueba.dias(365),
                s.urlSinRespondedor, s.urlLCR, null);
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(conLCR.certificado, autoridades, null, null);
        config.setMilesimasSegundosAntesDeReintentar(1);
        config.setInvalidoSiFallaOCSP(true);
        assertFalse(VerificadorCertificadoOperador.verificarParaGenerarFirmas(config).isAutorizado());
    }

    @Test
    public void consultaOCSPSinEstatusNiIntentosNoAutoriza() throws Exception {
        // The responder answers "unknown" for a certificate it does not hold
        PKIPrueba desconocido = s.intermedia.emitir("Desconocido", PKIPrueba.dias(-30), PKIPrueba.dias(365), s.urlOCSP, null, null);
        VCConfigGenerarFirmas config = new VCConfigGenerarFirmas(desconocido.certificado, autoridades, null, null);
        config.setInvalidoSiFallaOCSP(true);
        VCResults r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        // An unknown status counts as no answer, and the 2 in the message comes from the config's
        // default attempt count, since none was set.
        assertEquals("Se realizaron 2 intentos y no se obtuvo respuesta OCSP", r.getDetalles());

        // No attempts configured: the chain and the responder are still asked once
        config = new VCConfigGenerarFirmas(s.revocado.certificado, autoridades, null, null);
        // The [OCSP] tag shows that the responder, not the chain, rejected the certificate.
        config.setIntentosOCSP(0);
        r = VerificadorCertificadoOperador.verificarParaGenerarFirmas(config);
        assertFalse(r.isAutorizado());
        assertTrue(r.getDetalles(), r.getDetalles().endsWith("[OCSP]"));
    }
}
