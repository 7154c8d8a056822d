/*
 * Checked exception that FirmaPKCS7Helper.decode throws when its trimmed input lacks the PKCS7
 * BEGIN/END markers.
 */
package flex.eSign.helpers.exceptions;

public class FirmaPKCS7HelperException extends Exception {
    
    public FirmaPKCS7HelperException(){
        super("Formato Incorrecto");
    }
    
    public FirmaPKCS7HelperException( Throwable e ){
        super(e);
    }
    
}
