/*
 * Asks an NTP server, given only as a literal IP address, for the time over UDP and returns the
 * server's receive timestamp as a Date. getDateTime validates the address, opens a client with a
 * 10-second timeout, sends one request and hands the reply to processResponse. The client is
 * closed whether or not the query succeeds, and failures surface as NTPHelperException carrying
 * one of its fixed messages.
 */
package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.NTPHelperException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.bouncycastle.util.IPAddress;

public final class NTPHelper {

    /**
     * Obtiene la fecha y hora NTP del servidor proporcionado como parametro
     * @param server
     * @return
     * @throws NTPHelperException
     */
    public static Date getDateTime(String server) throws NTPHelperException {
        // Host names fail this check, so no DNS lookup ever happens; the rejected value is
        // appended to the error message.
        if (IPAddress.isValid(server)) {
            Date dateTime = null;
            NTPUDPClient client = new NTPUDPClient();
            // El tiempo de espera se establece en 10 segundos.
            client.setDefaultTimeout(10000);
            try {
                client.open();
                InetAddress hostAddr = InetAddress.getByName(server);
                TimeInfo info = client.getTime(hostAddr);
                dateTime = processResponse(info);
            } catch (SocketException e) {
                throw new NTPHelperException(NTPHelperException.NTP_ERROR_DE_SOCKET);
            } catch (IOException ioe) {
                throw new NTPHelperException(NTPHelperException.NTP_ERROR_DE_LECTURA);
            } finally {
                client.close();
            }
            return dateTime;

        } else {
            throw new NTPHelperException(NTPHelperException.NTP_ERROR_DE_IP + " <" + server + ">");
        }
    }

    public static Date processResponse(TimeInfo info) {
        NtpV3Packet message = info.getMessage();
        TimeStamp rcvNtpTime = message.getReceiveTimeStamp();
        // Uses the moment the server received the request, with no correction for round-trip delay
        // or clock offset.
        return rcvNtpTime.getDate();
    }
}
