/*
 * Checked exception built from either a message or a wrapped cause.
 */
package flex.utils.exceptions;

public class SMimeUtilException extends Exception {

    public SMimeUtilException( String msj ){
        super(msj);
    }
    
    public SMimeUtilException( Throwable e ){
        super(e);
    }
    
}
