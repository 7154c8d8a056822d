package flex.eSign.operadores.exceptions;

import flex.eSign.exceptions.eSignException;

/**
 * Excepcion utilizada al obtener o verificar una firma si algo salio
 * mal, esta maneja valores estaticos para el tipo de error que ocurrio
 */
public class FirmaBasicaException extends eSignException
{
    /**
     * These are fixed message texts for each kind of error. None is applied automatically; the
     * caller passes one to the String constructor.
     */
    public static String ERROR_ALGORITMOS_DESCONOCIDOS = "Ha ocurrido un error, los algoritmos indicados no estan soportados por esta versión";
    public static String ERROR_LLAVE_PRIVADA_INVALIDA = "Ha ocurrido un error, la llave privada indicada es inválida";
    public static String ERROR_CETIFICADO_INVALIDO = "Ha ocurrido un error, el certificado indicado es inválido";

    public static String ERROR_GENERACION_FIRMA = "Ha ocurrido un error durante el proceso de generación de la firma electrónica";
    public static String ERROR_VERIFICACION_FIRMA = "Ha ocurrido un error durante el proceso de verificación de la firma electrónica";
    public static String ERROR_CODIFICACION_FIRMA = "Ha ocurrido un error, la codificación de la firma no coincide con un resultado para el algoritmo";

    /**
     * @param mensaje descripcion del error
     */
    public FirmaBasicaException(String mensaje)
    {
        super(mensaje);
    }

    /**
     * The given exception is passed to eSignException as the cause, not as a message text.
     */
    public FirmaBasicaException(Throwable ex)
    {
        super(ex);
    }
}
