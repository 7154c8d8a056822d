/*
 * Checked exception for certificate-handling failures, built from a message or a wrapped cause.
 */
package flex.eSign.helpers.exceptions;

public class CertificateHelperException extends Exception {

    public CertificateHelperException(String msj) {
        super(msj);
    }

    public CertificateHelperException(Throwable e) {
        super(e);
    }
}
