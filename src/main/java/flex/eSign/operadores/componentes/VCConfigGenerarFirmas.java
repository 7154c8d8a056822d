package flex.eSign.operadores.componentes;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Clase de configuracion para la generacion de firmas, esta configuracion contiene informacion referente
 * al certificado utilizado para firmar, y las configuracioens de validacion y verificacion operacional requeridas
 * durante el proceso de generacion de firmas
 */
public class VCConfigGenerarFirmas
{
    /**
     * Certificado que firmara y cadena de confianza requerida para validarlo
     */
    private X509Certificate certificado = null;
    /**
     * All lists are kept by reference and start as null. The no-argument constructor leaves them
     * null, so readers must handle null as well as empty.
     */
    private List<X509Certificate> autoridades = null;
    private List<X509CRL> lcrs = null;
    private List<String> ntpServers = null;

    /**
     * By default the date is checked against the host clock and not against NTP, and status is
     * checked by OCSP and not by LCR.
     */
    private boolean verificarFechaContraHost = true;
    private boolean verificarFechaContraNTP = false;

    private boolean verificarContraLCR = false;
    private boolean verificarContraOCSP = true;

    private boolean intentarDescargarLCR = false;

    /**
     * By default there are two OCSP attempts, with a pause of 5 milliseconds before a retry.
     */
    private int intentosOCSP = 2;
    private int milesimasSegundosAntesDeReintentar = 5;
    
    /**
     * With the defaults, an NTP failure is marked invalid, and so is a failure of both OCSP and
     * LCR. A failure of only OCSP or only LCR is not marked invalid.
     */
    private boolean invalidoSiFallaNTP = true;

    private boolean invalidoSiFallaOCSP = false;
    private boolean invalidoSiFallaLCR = false;
    private boolean invalidoSiFallaOCSPyLCR = true;

    /**
     * Constructor vacio, deja la validacion por default, es decir valida con OCSP
     */
    public VCConfigGenerarFirmas()
    {

    }

    /**
     * Constructor que permite configurar la validacion del certificado con formacion para LCR,
     * esta validacion es a traves de la cadena de confianza en tiempo de firma
     * @param certificado certificado que firmara
     * @param autoridades certificados de las autoridades de confianza
     * @param lcrs LCR para validar el certificado; si no es null se activa la verificacion por LCR
     * @param ntpServers servidores NTP; si no es null se activa la verificacion de fecha contra NTP
     */
    public VCConfigGenerarFirmas(X509Certificate certificado, List<X509Certificate> autoridades, List<X509CRL> lcrs, List<String> ntpServers)
    {
        this.certificado     = certificado;
        this.autoridades     = autoridades;

        this.lcrs = lcrs;

        // An empty list still turns LCR checking on; only null leaves it off.
        if(this.lcrs != null)
        {
            this.verificarContraLCR = true;
        }

        this.ntpServers      = ntpServers;
        // An empty server list still turns NTP checking on; only null leaves it off.
        if(this.ntpServers != null)
        {
            this.verificarFechaContraNTP = true;
        }

    }

    public X509Certificate getCertificado()
    {
        return certificado;
    }

    public void setCertificado(X509Certificate certificado)
    {
        this.certificado = certificado;
    }

    public List<X509Certificate> getAutoridades()
    {
        return autoridades;
    }

    public void setAutoridades(List<X509Certificate> certificadosAutoridades)
    {
        this.autoridades = certificadosAutoridades;
    }

    public List<X509CRL> getLcrs()
    {
        return lcrs;
    }

    /**
     * Replacing the list here does not change verificarContraLCR. Only the constructor sets that
     * flag, and it has no setter.
     */
    public void setLcrs(List<X509CRL> lcrs)
    {
        this.lcrs = lcrs;
    }

    public List<String> getNtpServers()
    {
        return ntpServers;
    }

    public void setNtpServers(List<String> ntpServers)
    {
        // This does not change verificarFechaContraNTP. Only the constructor sets that flag, and
        // it has no setter.
        this.ntpServers = ntpServers;
    }

    public boolean isVerificarFechaContraHost()
    {
        return this.verificarFechaContraHost;
    }

    public void setVerificarFechaContraHost(boolean verificarFechaContraHost)
    {
        this.verificarFechaContraHost = verificarFechaContraHost;
    }

    public boolean isVerificarFechaContraNTP()
    {
        return verificarFechaContraNTP;
    }

    public boolean isVerificarContraLCR()
    {
        return verificarContraLCR;
    }

    /**
     * Indica si se debe utilizar OCSP (Online Certificate Status Protocol) para la validacion del
     * certificado, por default tiene el valor true donde se indica que se usa el OCSP para la
     * verificacion del estatus del certificado
     * @return true si se validara por OCSP
     */
    public boolean isVerificarContraOCSP()
    {
        return verificarContraOCSP;
    }

    /**
     * Indica si se debe utilizar OCSP (Online Certificate Status Protocol) para la validacion del
     * certificado, por default tiene el valor true donde se indica que se usa el OCSP para la
     * verificacion del estatus del certificado
     * @param verificarContraOCSP indica si se desea validar contra OCSP
     */
    public void setVerificarContraOCSP(boolean verificarContraOCSP)
    {
        this.verificarContraOCSP = verificarContraOCSP;
    }

    public boolean getInvalidoSiFallaNTP()
    {
        return this.invalidoSiFallaNTP;
    }

    public void setInvalidoSiFallaNTP(boolean valorSiFallaNTP)
    {
        this.invalidoSiFallaNTP = valorSiFallaNTP;
    }

    
    public boolean getInvalidoSiFallaOCSP()
    {
        return this.invalidoSiFallaOCSP;
    }

    public void setInvalidoSiFallaOCSP(boolean invalidoSiFallaOCSP)
    {
        this.invalidoSiFallaOCSP = invalidoSiFallaOCSP;
    }

    public boolean getInvalidoSiFallaLCR()
    {
        return this.invalidoSiFallaLCR;
    }

    public void setInvalidoSiFallaLCR(boolean invalidoSiFallaLCR)
    {
        this.invalidoSiFallaLCR = invalidoSiFallaLCR;
    }

    public boolean getInvalidoSiFallaOCSPyLCR()
    {
        return this.invalidoSiFallaOCSPyLCR;
    }

    public void setInvalidoSiFallaOCSPyLCR(boolean invalidoSiFallaOCSPyLCR)
    {
        this.invalidoSiFallaOCSPyLCR = invalidoSiFallaOCSPyLCR;
    }
    
    /**
     * Metodo que indica cuantas milesimas de segundo esperar antes de reintentar la
     * consulta OCSP
     * @return milesimas de segundo a esperar antes de reintentar
     */
    public int getMilesimasSegundosAntesDeReintentarOCSP()
    {
        return this.milesimasSegundosAntesDeReintentar;
    }

    /**
     * Metodo que permite establecer la cantidad, en milesimas de segundo, a esperar
     * antes de reintentar la consulta OCSP
     * @param milesimasSegundosAntesDeReintentar cantidad de milesimas de segundo a esperar antes de
     * reintentar
     */
    public void setMilesimasSegundosAntesDeReintentar(int milesimasSegundosAntesDeReintentar)
    {
        // No range check is made, so zero or a negative value is stored as given.
        this.milesimasSegundosAntesDeReintentar = milesimasSegundosAntesDeReintentar;
    }

    public int getIntentosOCSP()
    {
        return this.intentosOCSP;
    }

    public void setIntentosOCSP(int intentosOCSP)
    {
        // No range check is made, so zero or a negative value is stored as given.
        this.intentosOCSP = intentosOCSP;
    }

    /**
     * Metodo que permite preguntar si se intentara descargar la LCR del certificado
     * para validar contra la misma
     * @return si se va a descargar la LCR del certificado
     */
    public boolean isIntentarDescargarLCR()
    {
        return this.intentarDescargarLCR;
    }

    /**
     * Metodo que permite establecer si se intentara descargar la LCR del certificado
     * para validar contra la misma
     * @param intentarDescargarLCR si se quiere o no descargar la LCR
     */
    public void setIntentarDescargarLCR(boolean intentarDescargarLCR)
    {
        this.intentarDescargarLCR = intentarDescargarLCR;
    }
}
