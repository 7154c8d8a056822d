/*
 * Checked exception that FirmaBasicaHelper.decode throws when its trimmed input lacks the
 * basic-signature BEGIN/END markers.
 */
package flex.eSign.helpers.exceptions;

public class FirmaBasicaHelperException extends Exception {

    public FirmaBasicaHelperException(){
        super( "Formato Incorrecto" );
    }
    
    public FirmaBasicaHelperException( Throwable e ){
        super(e);
    }
    
}
