/*
 * Checked exception offering two ready-made message constants, with constructors taking a message,
 * a cause, or both.
 */
package flex.eSign.helpers.exceptions;

public class LCRHelperException extends Exception {
    
    public static String ERROR_METODO_DESCARGA = "No se ha podido determinar el método de descarga para el punto de distribucion";
    public static String ERROR_DESCARGA = "No se ha podido descargar la LCR";
    
    public LCRHelperException( String msj ){
        super(msj);
    }
    
    public LCRHelperException( Throwable ex ){
        super(ex);
    }
    
    /**
     * Keeps the chosen message, such as one of the constants above, together with the underlying
     * cause.
     */
    public LCRHelperException( String msj, Throwable ex ){
        super(msj,ex);
    }
    
}
