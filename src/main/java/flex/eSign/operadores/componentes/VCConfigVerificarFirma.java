package flex.eSign.operadores.componentes;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Clase de configuracion para la verificacion de firmas, esta configuracion contiene informacion referente
 * al certificado utilizado para firmar, y las configuracioens de validacion y verificacion operacional requeridas
 * durante el proceso
 */
public class VCConfigVerificarFirma
{
    /**
     * Constructors without a certificate leave certificado null. fechaFirma is stored as given and
     * may be null.
     */
    private Date fechaFirma = null;

    private java.security.cert.X509Certificate certificado = null;
    private List<java.security.cert.X509Certificate> autoridades = null;
    private List<java.security.cert.X509CRL>    lcrs = null;

    /**
     * By default the private date is checked and status is verified by OCSP and not by LCR. There
     * are two OCSP attempts with a 5 millisecond pause before a retry.
     */
    private boolean verificarFechaPrivada = true;

    private boolean verificarContraLCR = false;
    private boolean verificarContraOCSP = true;

    private boolean intentarDescargarLCR = false;

    private int intentosOCSP = 2;
    private int milesimasSegundosAntesDeReintentar = 5;

    private boolean invalidoSiFallaOCSP = false;
    private boolean invalidoSiFallaLCR = false;
    /**
     * With the defaults, only a failure of both OCSP and LCR is marked invalid. A failure of just
     * one is not.
     */
    private boolean invalidoSiFallaOCSPyLCR = true;

    /**
     * Constructor que solo recibe la fecha de firma, deja la validacion por default, es decir valida con OCSP
     * @param fechaFirma fecha de la firma
     */
    public VCConfigVerificarFirma(Date fechaFirma)
    {
        // Only the date is set. certificado, autoridades and lcrs stay null and LCR checking stays
        // off.
        this.fechaFirma = fechaFirma;
    }

    /**
     * Constructor que permite configurar la validacion del certificado con formacion para LCR,
     * esta validacion es a traves de la cadena de confianza en tiempo de firma
     * @param fechaFirma fecha de la firma
     * @param autoridades certificados de las autoridades de confianza
     * @param lcrs LCR para validar el certificado; si no es null se activa la verificacion por LCR
     * @param ntpServers no se utiliza
     */
    public VCConfigVerificarFirma(Date fechaFirma, List<java.security.cert.X509Certificate> autoridades, List<java.security.cert.X509CRL> lcrs, List<String> ntpServers)
    {
        this.fechaFirma      = fechaFirma;
        this.autoridades     = autoridades;
        this.lcrs = lcrs;

        // An empty list still turns LCR checking on; only null leaves it off.
        if(this.lcrs != null)
        {
            this.verificarContraLCR = true;
        }

    }

    public VCConfigVerificarFirma(Date fechaFirma, X509Certificate certificado, List<X509Certificate> autoridades, List<X509CRL> lcrs)
    {
        this.fechaFirma = fechaFirma;
        this.certificado = certificado;
        this.autoridades = autoridades;

        this.lcrs = lcrs;

        // An empty list still turns LCR checking on; only null leaves it off.
        if(this.lcrs != null)
        {
            this.verificarContraLCR = true;
        }
    }

    public Date getFechaFirma()
    {
        return this.fechaFirma;
    }

    public void setFechaFirma(Date fechaFirma)
    {
        this.fechaFirma = fechaFirma;
    }

    public List<java.security.cert.X509Certificate> getAutoridades()
    {
        return this.autoridades;
    }

    public void setAutoridades(List<java.security.cert.X509Certificate> autoridades)
    {
        this.autoridades = autoridades;
    }

    public X509Certificate getCertificado()
    {
        return this.certificado;
    }

    public void setCertificado(X509Certificate certificado)
    {
        this.certificado = certificado;
    }

    public List<X509CRL> getLcrs()
    {
        return lcrs;
    }

    public void setLcrs(List<X509CRL> lcrs)
    {
        // Replacing the list here does not change verificarContraLCR. Only the constructors set
        // that flag, and it has no setter.
        this.lcrs = lcrs;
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

    public void setIntentosOCSP(int reintentosOCSP)
    {
        // No range check is made, so zero or a negative value is stored as given.
        this.intentosOCSP = reintentosOCSP;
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

    public boolean isVerificarContraLCR()
    {
        return this.verificarContraLCR;
    }

    /**
     * Indica si se debe utilizar OCSP (Online Certificate Status Protocol) para la validacion del
     * certificado, por default tiene el valor true donde se indica que se usa el OCSP para la
     * verificacion del estatus del certificado
     * @return true si se validara por OCSP
     */
    public boolean isVerificarContraOCSP()
    {
        return this.verificarContraOCSP;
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

    public boolean isVerificarFechaPrivada()
    {
        return this.verificarFechaPrivada;
    }

    public void setVerificarFechaPrivada(boolean verificarFechaPrivada)
    {
        this.verificarFechaPrivada = verificarFechaPrivada;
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
