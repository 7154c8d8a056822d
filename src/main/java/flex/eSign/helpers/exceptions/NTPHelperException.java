/*
 * Checked exception for NTP queries; its three public message constants let NTPHelper report an
 * invalid address, a socket error and a read error distinctly.
 */
package flex.eSign.helpers.exceptions;

public class NTPHelperException extends Exception {

    public static String NTP_ERROR_DE_IP = "Se ha producido un error, la dirección IP del servidor NTP es inválida";
    public static String NTP_ERROR_DE_SOCKET = "Se ha producido un error en el Socket de conexión con el servidor NTP";
    public static String NTP_ERROR_DE_LECTURA = "Se ha producido un error leyendo la respuesta del servidor NTP";

    public NTPHelperException(String msj) {
        super(msj);
    }

    public NTPHelperException(Throwable e) {
        super(e);
    }
}
