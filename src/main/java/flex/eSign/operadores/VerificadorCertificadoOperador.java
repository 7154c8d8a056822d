package flex.eSign.operadores;

import flex.eSign.helpers.CertificadoHelper;
import flex.eSign.helpers.LCRHelper;
import flex.eSign.helpers.ObjetoDERHelper;
import flex.eSign.helpers.exceptions.CertificadoHelperException;
import flex.eSign.helpers.exceptions.ObjetoDERHelperException;
import flex.eSign.operadores.componentes.VCConfigGenerarFirmas;
import flex.eSign.operadores.componentes.VCConfigVerificarFirma;
import flex.eSign.operadores.componentes.VCResults;
import flex.eSign.operadores.exceptions.CadenaConfianzaException;
import flex.eSign.operadores.exceptions.CertificadoInvalidoException;
import flex.eSign.operadores.exceptions.NoRespondeOCSPException;
import flex.eSign.operadores.exceptions.NoVerificadoEstatusException;
import flex.eSign.operadores.exceptions.PeticionOCSPException;
import flex.eSign.operadores.exceptions.PrivadaAunInvalidaException;
import flex.eSign.operadores.exceptions.PrivadaInvalidaException;
import flex.eSign.operadores.exceptions.PrivadaVencidaException;
import flex.eSign.operadores.exceptions.RevokedCertificateException;
import flex.eSign.helpers.NTPHelper;
import flex.eSign.helpers.exceptions.NTPHelperException;

import java.io.IOException;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.X509Extension;

/**
 * Validacion de certificados X.509
 *
 */
public class VerificadorCertificadoOperador {

    /**
     * Etiqueta para indicar que la verificacion de fechas se hizo contra la
     * fecha del sistema operativo
     */
    private static String VERIFICAR_CONTRA_FECHA_LOCAL = "LOCAL";

    /**
     * Etiqueta para identificar que la verificacion de la fecha se hizo con
     * base a fecha obtenida de un servidor NTP
     */
    private static String VERIFICAR_CONTRA_FECHA_NTP = "NTP";

    /**
     * Etiqueta para indicar que la verificaion se hizo contra fecha soliciatda
     * al TSS
     */
    private static String VERIFICAR_CONTRA_FECHA_TSS = "TSS";

    /**
     * Etiqueta para identificar que la verificacion de la fecha se hizo con
     * base a la fecha de firma del documento electronico
     */
    private static String VERIFICAR_CONTRA_FECHA_FIRMA = "Fecha de Firma";

    /**
     * Etiqueta para indicar que la verificacion se hizo contra lista de
     * certificados revocados (LCR)
     */
    private static String VERIFICAR_CONTRA_LCR = "LCR";

    /**
     * Etiqueta para identificar que la verificacion se hizo contra el estatus
     * reportado por el responedor OCSP
     */
    private static String VERIFICAR_CONTRA_OCSP = "OCSP";

    /**
     * Comprueba que la fecha especifica esta dentro del rango de fechas de
     * validez del certificado
     *
     * @param certificado Certificado a validar
     * @param fechaActual Fecha contra la cual se verifica la validez del
     * certificado
     * @param metodoVerificacion Mensaje descriptivo que se incluira en la
     * excepcion que se genere. Usar las constantes VERIFICAR_CONTRA_FECHA de
     * esta misma clase
     * @throws CertificadoInvalidoException Cuando el certificado no ha entrado
     * en vigor o ya ha expirado
     */
    public static void verificarFechaCertificado(X509Certificate certificado,
            Date fechaActual,
            String metodoVerificacion) throws CertificadoInvalidoException {
        try {
            certificado.checkValidity(fechaActual);
        } catch (CertificateNotYetValidException | CertificateExpiredException ex) {
            throw new CertificadoInvalidoException(metodoVerificacion, ex);
        }
    }

    /**
     * Comprueba que la fecha especifica esta dentro del periodo de uso de la
     * clave privada del certificado
     *
     * @param certificado Certificado a validar
     * @param fechaActual Fecha contra la cual se verifica el periodo de uso de
     * la clave privada
     * @param metodoVerificacion Mensaje descriptivo que se incluira en la
     * excepcion que se genere. Usar las constantes VERIFICAR_CONTRA_FECHA de
     * esta misma clase
     * @throws PrivadaInvalidaException Cuando la clave privada aun no puede
     * usarse o su periodo de uso ya termino
     */
    public static void verificarFechaClavePrivada(X509Certificate certificado,
            Date fechaActual,
            String metodoVerificacion) throws PrivadaInvalidaException, ObjetoDERHelperException {
        try {
            DERObject dobj = ObjetoDERHelper.decode(certificado.getExtensionValue(X509Extension.privateKeyUsagePeriod.getId()));
            if (dobj instanceof DEROctetString) {
                DEROctetString oct = (DEROctetString) dobj;
                dobj = ObjetoDERHelper.decode(oct.getOctets());
            }
            PrivateKeyUsagePeriod periodo = PrivateKeyUsagePeriod.getInstance(dobj);

            if (periodo.getNotBefore() != null && fechaActual.before(periodo.getNotBefore().getDate())) {
                throw new PrivadaInvalidaException(metodoVerificacion, new PrivadaAunInvalidaException());
            }

            if (periodo.getNotAfter() != null && fechaActual.after(periodo.getNotAfter().getDate())) {
                throw new PrivadaInvalidaException(metodoVerificacion, new PrivadaVencidaException());
            }
        } catch (ObjetoDERHelperException | ParseException | NullPointerException ex) {
            // Since this extension is not implemented by all implementations
            // we catch any error.
        }
    }

    /**
     * Valida la ruta de certificacion contra las autoridades indicadas,
     * reintentando la consulta OCSP cuando el responedor no contesta
     */
    public static void verificarContraCadenaYOCSP(List<X509Certificate> certificadosVerificar,
            List<X509Certificate> autoridades,
            boolean usarOCSP,
            String ocspURL,
            int intentosOCSP,
            int tiempoAntesReintentar,
            Date date)
            throws RevokedCertificateException, PeticionOCSPException, NoRespondeOCSPException, CadenaConfianzaException {

        if (date == null) {
            throw new NullPointerException("No se indicó fecha de comprobación");
        }

        if (autoridades == null || autoridades.size() < 1) {
            throw new CadenaConfianzaException(CadenaConfianzaException.NO_AUTORIDADES);
        }

        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");

            CertPath certPath = cf.generateCertPath(certificadosVerificar);

            CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");

            TrustAnchor anchor = null;
            for (X509Certificate cert : autoridades) {
                anchor = new TrustAnchor(cert, null);
            }

            if (anchor == null) {
                throw new CadenaConfianzaException(CadenaConfianzaException.NO_AUTORIDADES);
            }

            PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
            params.setDate(date);

            params.setRevocationEnabled(usarOCSP);

            if (usarOCSP) {
                PKIXRevocationChecker revocacion = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();
                revocacion.setOcspResponder(URI.create(ocspURL));
                revocacion.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
                params.addCertPathChecker(revocacion);
            }
            int intentos = 1;
            while (intentos <= Math.max(intentosOCSP, 1)) {
                try {
                    certPathValidator.validate(certPath, params);
                    return;
                } catch (CertPathValidatorException ex) {
                    if (ex.getCause() instanceof IOException) {
                        try {
                            Thread.sleep(tiempoAntesReintentar);
                            if (intentos == intentosOCSP) {
                                //Si ya no se puede reintentar, lanzamos el error
                                throw new NoRespondeOCSPException(intentos);
                            }

                            Logger.getLogger(VerificadorCertificadoOperador.class.getName()).log(Level.WARNING,
                                    "Reintentando consulta OCSP...");
                        } catch (InterruptedException ex1) {
                            //Si hay error al intentar irse a dormir el proceso, no podemos levantar la situacion del OCSP
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        if (ex.getCause() instanceof CertificateRevokedException) {
                            CertificateRevokedException e = (CertificateRevokedException) ex.getCause();
                            throw new RevokedCertificateException(VERIFICAR_CONTRA_OCSP,
                                    e.getRevocationDate(),
                                    e.getRevocationReason(),
                                    e.getAuthorityName(),
                                    e.getExtensions());
                        } else {
                            if (!ex.getReason().equals(CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS)) {
                                ex.printStackTrace();
                                throw new CadenaConfianzaException(ex.getCause());
                            }
                        }
                    }

                    intentos++;
                }
            }
            //Se agotaron los intentos sin obtener el estatus del certificado
            throw new NoRespondeOCSPException(intentos - 1);

        } catch (CertificateException ex) {
            if (ex instanceof RevokedCertificateException) {
                RevokedCertificateException revoc = (RevokedCertificateException) ex;
                if (date.after(revoc.getRevocationDate()) || date.equals(revoc.getRevocationDate())) {
                    throw revoc;
                }
            } else {
                throw new PeticionOCSPException(PeticionOCSPException.ERROR_OCSP_REQUEST, ex);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new PeticionOCSPException(PeticionOCSPException.ERROR_OCSP_REQUEST, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PeticionOCSPException(PeticionOCSPException.ERROR_OCSP_REQUEST, ex);
        } catch (IllegalArgumentException ex) {
            //La URL del responedor OCSP no es una URI valida
            throw new CadenaConfianzaException(ex);
        }

    }

    /**
     * Verifica que el certificado especificado no aparezca en la LCR
     *
     * @param certificado Certificado a verificar.
     * @param lcr Lista de certificados revocados que se utilizara para
     * verificar el certificado.
     * @param date Fecha contra la cual se verifica la revocacion del
     * certificado
     * @throws RevokedCertificateException El certificado aparece revocado.
     */
    public static void verificarCertificadoContraLCR(X509Certificate certificado,
            X509CRL lcr,
            Date date) throws RevokedCertificateException, NullPointerException {
        if (lcr == null) {
            throw new NullPointerException("No se encontró la LCR correcta para realizar la verficación");
        }

        if (date == null) {
            throw new NullPointerException("No se indicó fecha de comprobación");
        }

        X509CRLEntry registro = lcr.getRevokedCertificate(certificado);

        if (registro != null) {
            if (date.after(registro.getRevocationDate()) || date.equals(registro.getRevocationDate())) {
                throw new RevokedCertificateException(VERIFICAR_CONTRA_LCR,
                        registro.getRevocationDate(),
                        registro.getRevocationReason(),
                        registro.getCertificateIssuer(),
                        null);
            }
        }
    }

    /**
     * Operacion para verificar que un certificado pueda emitir firmas
     * electronicas
     *
     * @param vcConfig Configuracion de la verificacion
     *
     */
    public static VCResults verificarParaGenerarFirmas(VCConfigGenerarFirmas vcConfig) {
        VCResults results = new VCResults();
        String validaciones = "Secuencia de Validacion";
        //Verificamos si se requiere verificar si el certificado es valido por
        //medio de la fecha local        
        if (vcConfig.isVerificarFechaContraHost()) {

            //Indicamos que se realizara la validacion de la fecha del certificado
            validaciones += " > Fechas del Certificado contra fuente local";

            try {
                //Verificamos que el certificado se encuentre vigente
                verificarFechaCertificado(vcConfig.getCertificado(),
                        new Date(),
                        VERIFICAR_CONTRA_FECHA_LOCAL);

                //Verificamos que la clave privada no este fuera de su periodo
                //de uso
                verificarFechaClavePrivada(vcConfig.getCertificado(),
                        new Date(),
                        VERIFICAR_CONTRA_FECHA_LOCAL);
            } catch (CertificadoInvalidoException ex) {
                //Si la fecha no es correcta, informamos que el certificado no
                //es valido para generar firmas
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            } catch (PrivadaInvalidaException ex) {
                //La verificacion del periodo de uso de la clave privada
                //fallo, por tanto informamos que el certificado no esta autorizado
                //a generar firmas
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            } catch (ObjetoDERHelperException ex) {
                // Since this extension is not implemented by all implementations
                // we catch any error.            
            }
        }

        //Si se requiere verificar la fecha del certificado con base a alguna
        //fuente externa 
        Date ntpDate = null;
        if (vcConfig.isVerificarFechaContraNTP()) {
            try {
                ntpDate = getNTPDate(vcConfig.getNtpServers());
            } catch (NTPHelperException ex) {
                if (vcConfig.getInvalidoSiFallaNTP()) {
                    results.setAutorizacion(false, "No se pudo establecer conexion con ningun servidor NTP", new NTPHelperException(ex.getLocalizedMessage()));
                    return results;
                }
            }
        }

        //Si se indico usar servidores NTP y se obtuvo la fecha de alguno
        if (vcConfig.isVerificarFechaContraNTP() && ntpDate != null) {

            //Indicamos que se usara realizara la validacion de la fecha del 
            //certificado usando la fecha obtenida de algun servidor NTP
            validaciones += " > Fechas del Certificado contra fuente NTP";

            try {
                //Verificamos que la fecha del certificado sea correcta con base
                //a la fecha obtenida del servidor NTP
                verificarFechaCertificado(vcConfig.getCertificado(),
                        ntpDate,
                        VERIFICAR_CONTRA_FECHA_NTP);

                //Validamos que la clave privada asociada al certificado esta 
                //en periodo de uso
                verificarFechaClavePrivada(vcConfig.getCertificado(),
                        ntpDate,
                        VERIFICAR_CONTRA_FECHA_NTP);
            } catch (CertificadoInvalidoException ex) {
                //Si la fecha es incorrecta, entonces suspendemos el proceso
                //de verificacion de la vigencia del certificado y su clave 
                //privada
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            } catch (PrivadaInvalidaException ex) {
                //Si el certificado esta vigente pero su clave privada no esta
                //es periodo de uso, entonces tampoco esta autorizado
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            } catch (ObjetoDERHelperException ex) {
                // Since this extension is not implemented by all implementations
                // we catch any error.        
            }
        }

        //Se filtran las autoridades de certificacion y se extraen los certificados
        //que se encuentran en la cadena de confianza del certificado
        List<X509Certificate> cadena = null;
        try {
            cadena = CertificadoHelper.filtrarAutoridades(vcConfig.getCertificado(), 
                    vcConfig.getAutoridades());
        } catch (CadenaConfianzaException ex) {
            results.setAutorizacion(false, ex.getLocalizedMessage(), ex);
            return results;
        }


        //Para saber si se cumplio alguno de los medios para respnder el estatus
        //de certificado
        boolean ocspSatisfactorio = false;
        
        //Indicamos que se realizo la validacion del certificado contra la cadena
        //de confianza
        validaciones += " > Certificado contra Cadena de Confianza V2";
        //Si se requiere verificar revocacion de certificado por OCSP,
        //lo indicamos en la secuencia de validacion
        if (vcConfig.isVerificarContraOCSP()) {
            //Indicamos que se verifico el certificado contra OCSP
            validaciones += " > Certificado contra OCSP";
        }

        VCResults aux = new VCResults();
        if (vcConfig.isVerificarFechaContraHost() || ntpDate == null) {
            aux = verificarContraCadenaYOCSP(vcConfig.getCertificado(), 
                    cadena, 
                    vcConfig.isVerificarContraOCSP(), 
                    vcConfig.getIntentosOCSP(), 
                    vcConfig.getMilesimasSegundosAntesDeReintentarOCSP(), 
                    new Date(), 
                    vcConfig.getInvalidoSiFallaOCSP());
            if (!aux.isAutorizado()) {
                return aux;
            }
        }

        if (vcConfig.isVerificarFechaContraNTP() && ntpDate != null) {
            aux = verificarContraCadenaYOCSP(vcConfig.getCertificado(), 
                    cadena, 
                    vcConfig.isVerificarContraOCSP(), 
                    vcConfig.getIntentosOCSP(), 
                    vcConfig.getMilesimasSegundosAntesDeReintentarOCSP(), 
                    ntpDate, 
                    vcConfig.getInvalidoSiFallaOCSP());
        }
        if (!aux.isAutorizado()) {
            return aux;
        } else {
            ocspSatisfactorio = true;
        }
        
        //Para indicar si se logro el verificar cumplir con LCR
        boolean lcrSatisfactorio = false;
        //Si se puede verificar contra LCR, procedemos a realizar esta operacion
        if (vcConfig.isVerificarContraLCR()) {
            //Indicamos que se realizo la verificacion del certificado contra una
            //LCR
            validaciones += " > Certificado contra LCR";

            VCResults aux2 = new VCResults();
            if (vcConfig.isVerificarFechaContraHost() || ntpDate == null) {
                aux2 = verificarContraLCR(vcConfig.getCertificado(), 
                        vcConfig.getAutoridades(), 
                        cadena, 
                        vcConfig.getLcrs(), 
                        vcConfig.isIntentarDescargarLCR(), 
                        new Date(), 
                        vcConfig.getInvalidoSiFallaLCR());
                if (!aux2.isAutorizado()) {
                    return aux2;
                }
            }

            if (vcConfig.isVerificarFechaContraNTP() && ntpDate != null) {
                aux2 = verificarContraLCR(vcConfig.getCertificado(), 
                        vcConfig.getAutoridades(), 
                        cadena, 
                        vcConfig.getLcrs(), 
                        vcConfig.isIntentarDescargarLCR(), 
                        ntpDate, 
                        vcConfig.getInvalidoSiFallaLCR());
            }
            if (!aux2.isAutorizado()) {
                return aux2;
            } else {
                lcrSatisfactorio = true;
            }
        }

        if (!ocspSatisfactorio && !lcrSatisfactorio && vcConfig.getInvalidoSiFallaOCSPyLCR()) {
            results.setAutorizacion(false,
                    NoVerificadoEstatusException.NO_CERTIFICATE_ESTATUS,
                    new NoVerificadoEstatusException());            
        }
        
        results.setAutorizacion(true, validaciones, null);
        return results;
    }
    
    
    public static VCResults verificarParaVerificarFirmas(VCConfigVerificarFirma vcConfig) {
        VCResults results = new VCResults();
        String validaciones = "Secuencia de Verificacion";
        //Indicamos que se realiza la verificacion de la fecha del certificado 
        //contra la fecha de firma
        validaciones += " > Fechas del Certificado contra fecha de generacion de la firma";
        try {
            //Verificamos que el certificado se encontrara vigente en el momento 
            //en que se genero la firma
            verificarFechaCertificado(vcConfig.getCertificado(),
                    vcConfig.getFechaFirma(),
                    VERIFICAR_CONTRA_FECHA_FIRMA);
            
            //Verificamos que la clave privada estuviera en periodo de uso en
            //el momento en que se generó la firma
            verificarFechaClavePrivada(vcConfig.getCertificado(),
                    vcConfig.getFechaFirma(),
                    VERIFICAR_CONTRA_FECHA_FIRMA);
        } catch (CertificadoInvalidoException ex) {
            //Si la fecha no es correcta, informamos que el certificado no
            //es valido para generar firmas
            results.setAutorizacion(false, ex.getMessage(), ex);
            return results;
        } catch (PrivadaInvalidaException ex) {
            //La verificacion del periodo de uso de la clave privada
            //fallo, por tanto informamos que el certificado no esta autorizado
            //a generar firmas
            results.setAutorizacion(false, ex.getMessage(), ex);
            return results;
        } catch (ObjetoDERHelperException ex){
            // Since this extension is not implemented by all implementations
            // we catch any error.               
        }

        List<X509Certificate> cadena;
        try {
            cadena = CertificadoHelper.filtrarAutoridades(vcConfig.getCertificado(), vcConfig.getAutoridades());
        } catch (CadenaConfianzaException ex) {
            results.setAutorizacion(false, ex.getLocalizedMessage(), ex);
            return results;
        }
        //Para saber si se cumplio alguno de los medios para respnder el estatus
        //de certificado
        boolean ocspSatisfactorio = false;

        //Indicamos que se realiza la verificacion de si el certificado firmante
        //se encuentra en una cadena de confianza y en caso de ser utilizado
        /// OCSP se indica que tambien se uso para verificar el estatus del 
        //certificado
        validaciones += " > Certificado contra Cadena de Confianza V2";
        if (vcConfig.isVerificarContraOCSP()) {
            validaciones += " > Certificado contra OCSP";
        }

        VCResults aux = verificarContraCadenaYOCSP(vcConfig.getCertificado(), 
                cadena, 
                vcConfig.isVerificarContraOCSP(), 
                vcConfig.getIntentosOCSP(), 
                vcConfig.getMilesimasSegundosAntesDeReintentarOCSP(), 
                vcConfig.getFechaFirma(), 
                vcConfig.getInvalidoSiFallaOCSP());
        if (!aux.isAutorizado()) {
            return aux;
        } else {
            ocspSatisfactorio = true;
        }
        
        //Para indicar si se logro el verificar cumplir con LCR
        boolean lcrSatisfactorio = false;
        if (vcConfig.isVerificarContraLCR()) {
            //Indicamos que se realizo la verificacion del certificado contra la
            //LCR
            validaciones += " > Certificado contra LCR";

            VCResults aux2 = verificarContraLCR(vcConfig.getCertificado(), 
                    vcConfig.getAutoridades(), 
                    cadena, 
                    vcConfig.getLcrs(), 
                    vcConfig.isIntentarDescargarLCR(), 
                    vcConfig.getFechaFirma(), 
                    vcConfig.getInvalidoSiFallaLCR());
            if (!aux2.isAutorizado()) {
                return aux2;
            } else {
                lcrSatisfactorio = true;
            }
        }
        
        if (!ocspSatisfactorio && !lcrSatisfactorio && vcConfig.getInvalidoSiFallaOCSPyLCR()) {
            results.setAutorizacion(false,
                    NoVerificadoEstatusException.NO_CERTIFICATE_ESTATUS,
                    new NoVerificadoEstatusException());
        }
        
        results.setAutorizacion(true, validaciones, null);
        return results;
    }

    private static VCResults verificarContraCadenaYOCSP(X509Certificate certificado, 
            List<X509Certificate> cadena, 
            boolean usarOCSP,            
            int intentosOCSP,
            int tiempoAntesReintentar,
            Date date, 
            boolean invalidoSiFallaOCSP) {
        VCResults results = new VCResults();
        String urlOCSP = null;
        try {
            urlOCSP = CertificadoHelper.getURLOCSP(certificado).toString();
        } catch (CertificadoHelperException ex) {
            //El certificado no indica responedor OCSP, se valida la cadena
            //sin consulta OCSP
        }
        try {
            List<X509Certificate> aux = new ArrayList<X509Certificate>();
            aux.add(certificado);
            verificarContraCadenaYOCSP(aux,
                    cadena,
                    usarOCSP && urlOCSP != null,
                    urlOCSP != null ? urlOCSP : "",
                    intentosOCSP,
                    tiempoAntesReintentar,
                    date);
        } catch (RevokedCertificateException ex) {
            results.setAutorizacion(false, ex.getMessage(), ex);
            return results;
        } catch (CadenaConfianzaException ex) {
            results.setAutorizacion(false, ex.getMessage(), ex);
            return results;
        } catch (PeticionOCSPException ex) {
            if (invalidoSiFallaOCSP) {
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            }
        } catch (NoRespondeOCSPException ex) {
            if (invalidoSiFallaOCSP) {
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            }
        }
        
        results.setAutorizacion(true, VERIFICAR_CONTRA_OCSP, null);        
        return results;
    }

    private static VCResults verificarContraLCR(X509Certificate certificado,             
            List<X509Certificate> autoridadesSSL, 
            List<X509Certificate> cadena, 
            List<X509CRL> listas, 
            boolean intentarDescargarLCR, 
            Date date, 
            boolean invalidoSiFallaLCR) {    
        VCResults results = new VCResults();
        try {
            List<X509CRL> lcrs = null;
            if (intentarDescargarLCR) {
                LinkedHashMap<String, Object> descargadas = LCRHelper.descargarLCRs(certificado, autoridadesSSL);
                for (String key : descargadas.keySet()) {
                    if (key.equals(LCRHelper.NO_DISTRIBUTION_POINTS)) {
                        Logger.getLogger(VerificadorCertificadoOperador.class.getName()).log(Level.WARNING,
                                "No se pudieron obtener los Distribution Points del certificado " + CertificadoHelper.getCN(certificado), descargadas.get(key));
                    } else {
                        Object o = descargadas.get(key);
                        if (o instanceof X509CRL) {
                            if (lcrs == null) {
                                lcrs = new ArrayList<X509CRL>();
                            }
                            lcrs.add((X509CRL) o);
                        } else {
                            Logger.getLogger(VerificadorCertificadoOperador.class.getName()).log(Level.WARNING,
                                    ((Exception) o).getLocalizedMessage());
                        }
                    }
                }
            }
            if (lcrs == null) {
                lcrs = listas;
            }
            X509CRL lcr;
            try {
                lcr = LCRHelper.filtrarLCR(CertificadoHelper.getEmisor(certificado, cadena), lcrs);
            } catch (CadenaConfianzaException ex) {
                results.setAutorizacion(false, ex.getLocalizedMessage(), ex);
                return results;
            }
            verificarCertificadoContraLCR(certificado, lcr, date);
        } catch (NullPointerException ex) {
            if (invalidoSiFallaLCR) {
                results.setAutorizacion(false, ex.getMessage(), ex);
                return results;
            }
        } catch (RevokedCertificateException ex) {
            results.setAutorizacion(false, ex.getMessage(), ex);
            return results;
        }
        
        results.setAutorizacion(true, VERIFICAR_CONTRA_OCSP, null);        
        return results;
    }

    private static Date getNTPDate(List<String> ntpServers) throws NTPHelperException {
        Date ntpDate = null;
        int ntpConsultados = 0;
        String trazaNTP = "";
        for (String ntpServer : ntpServers) {
            try {
                ntpConsultados++;
                ntpDate = NTPHelper.getDateTime(ntpServer);
                return ntpDate;
            } catch (NTPHelperException ex) {
                trazaNTP += ex.getLocalizedMessage() + "\n";
            }
        }
        if (!trazaNTP.equals("") && ntpConsultados == ntpServers.size()) {
            throw new NTPHelperException(trazaNTP);
        }
        return null;
    }
}
