package flex.eSign.exceptions;

/**
 * Exception lanzada por errores en las verficiaciones o generación de firmas
 */
public class eSignException extends Exception {

    public eSignException( String mensaje ){
        super(mensaje);
    }
    
    public eSignException( Throwable ex ){
        super(ex);
    }
}
