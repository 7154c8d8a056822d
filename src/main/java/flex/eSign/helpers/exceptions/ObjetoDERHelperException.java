package flex.eSign.helpers.exceptions;

/**
 * Problema en el manejo de ObjetosDER
 */
public class ObjetoDERHelperException extends Exception {
    
    public ObjetoDERHelperException( Throwable e ){
        super(e);
    }
    
}
