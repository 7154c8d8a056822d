package flex.eSign.operadores.componentes;

/**
 * Clase que contiene el resultado de una verificacion de autorizacion
 * de un certificado
 */
public final class VCResults
{
    /**
     * Until setAutorizacion is called, the result reads as not authorized, with the indeterminate
     * detail text and no cause.
     */
    private boolean autorizado = false;

    private String detalles = "Resultado indeterminado";

    private Exception causa;

    /**
     * Metodo utilizado para establecer el resultado de la verificacion y sus detalles.
     *
     * @param permitido si el certificado esta autorizado para generar una firma
     * @param detalle "Detalles del resultado del proceso de verificacion"
     * @param causa excepcion que origino el resultado, si la hay
     */
    public void setAutorizacion(boolean permitido, String detalle, Exception causa)
    {
        // All three values are replaced together. Passing null for causa clears any earlier cause.
        this.autorizado = permitido;
        this.detalles = detalle;

        this.causa = causa;
    }
    
    /**
     * Metodo que indica si el certificado esta autorizado de acuerdo al proceso
     * de verificacion
     *
     * @return true si esta autorizado, false si no lo esta
     */
    public boolean isAutorizado()
    {
        return this.autorizado;
    }

    /**
     * Metodo que retorna una cadena con los detalles del resultado de la
     * verificacion
     *
     * @return "detalles de la verificacion de autorizacion"
     */
    public String getDetalles()
    {
        return this.detalles;
    }

    public Exception getCausa()
    {
        return this.causa;
    }
}
