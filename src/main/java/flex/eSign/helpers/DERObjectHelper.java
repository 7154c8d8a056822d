/*
 * Turns a byte array holding DER-encoded ASN.1 into a BouncyCastle DERObject by reading it through
 * an ASN1InputStream. Null input yields null, and read failures are rethrown wrapped in
 * DERObjectHelperException.
 */
package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.DERObjectHelperException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

public class DERObjectHelper {

    /**
     * Obtiene el DERObject a partir de Bytes
     * @param data
     * @return
     * @throws DERObjectHelperException
     */
    public static DERObject toDERObject(byte[] data) throws DERObjectHelperException {
        DERObject result = null;
        if (data != null) {
            try {
                ByteArrayInputStream inStream = new ByteArrayInputStream(data);
                ASN1InputStream DIS = new ASN1InputStream(inStream);
                // Only the first ASN.1 object in the bytes is read; any bytes after it are not
                // consumed.
                result = DIS.readObject();
            } catch (IOException e) {
                throw new DERObjectHelperException(e);
            }
        }
        return result;
    }
}
