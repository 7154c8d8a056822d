package flex.eSign.operators.exceptions;

/**
 * No se logró acceder al servidor OCSP
 */
public class OCSPServerException extends Exception {

}
