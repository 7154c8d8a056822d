package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.ObjetoDERHelperException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

/**
 * Manejo de ocjetos DER
 */
public class ObjetoDERHelper {
    
    /**
     * Decodificar un arreglo de bytes a un objeto DER
     * @param data los datos a decodificar
     * @return el objeto DER representado por los datos
     * @throws ObjetoDERHelperException En caso de que ocurra un error al decodificar
     */
    public static DERObject decode( byte[] data ) throws ObjetoDERHelperException {
        DERObject result = null;
        if ( data != null ){
            try{
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                ASN1InputStream DIS = new ASN1InputStream(in);
                result = DIS.readObject();
            }catch( IOException e ){
                throw new ObjetoDERHelperException(e);
            }
        }
        return result;
    }
    
}
