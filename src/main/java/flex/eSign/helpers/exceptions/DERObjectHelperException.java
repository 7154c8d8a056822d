/*
 * Checked exception that wraps the cause of a DER parsing failure.
 */
package flex.eSign.helpers.exceptions;

public class DERObjectHelperException extends Exception {

    public DERObjectHelperException(Throwable e) {
        super(e);
    }
}
