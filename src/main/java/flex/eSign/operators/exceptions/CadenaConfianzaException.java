/*
 * Checked exception that wraps the cause of a failed certificate path validation.
 */
package flex.eSign.operators.exceptions;

public class CadenaConfianzaException extends Exception {
    public CadenaConfianzaException(Throwable ex){
        super(ex);
    }
}
