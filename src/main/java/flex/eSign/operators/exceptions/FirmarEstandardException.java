/*
 * Signing and signature verification error carrying a user-facing Spanish message. The static
 * strings are ready-made messages for the constructor, covering unsupported algorithms, an invalid
 * private key, an invalid certificate, and failures while generating or verifying a signature. The
 * message is passed unchanged to the superclass constructor.
 */
package flex.eSign.operators.exceptions;

import flex.eSign.exceptions.eSignException;

public class FirmarEstandardException extends eSignException{
    public static String ERROR_ALGORITMOS_DESCONOCIDOS = "Ha ocurrido un error, los algoritmos indicados no estan soportados por esta versión";
    public static String ERROR_LLAVE_PRIVADA_INVALIDA = "Ha ocurrido un error, la llave privada indicada es inválida";
    public static String ERROR_CETIFICADO_INVALIDO = "Ha ocurrido un error, el certificado indicado es inválido";
    public static String ERROR_GENERACION_FIRMA = "Ha ocurrido un error durante el proceso de generación de la firma electrónica";
    public static String ERROR_VERIFICACION_FIRMA = "Ha ocurrido un error durante el proceso de verificación de la firma electrónica";
    public FirmarEstandardException(String mensaje) {
        super(mensaje);
    }
}
