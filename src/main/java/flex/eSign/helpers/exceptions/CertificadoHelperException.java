/*
 * Checked exception that can be built either from a plain message or from a wrapped underlying
 * cause.
 */
package flex.eSign.helpers.exceptions;

public class CertificadoHelperException extends Exception {

    public CertificadoHelperException( String msj ){
        super(msj);
    }
    
    public CertificadoHelperException( Throwable e ){
        super(e);
    }
    
}
