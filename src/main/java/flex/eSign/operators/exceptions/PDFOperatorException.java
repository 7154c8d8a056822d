/*
 * Checked exception that only wraps the exception given to its constructor.
 */
package flex.eSign.operators.exceptions;

public class PDFOperatorException extends Exception{
    public PDFOperatorException(Exception e){
        super(e);
    }
}
