package flex.eSign;

import flex.eSign.exceptions.eSignException;
import flex.eSign.helpers.FirmaBasicaHelper;
import flex.eSign.helpers.FirmaPKCS7Helper;
import flex.eSign.operadores.FirmaBasicaOperador;
import flex.eSign.operadores.FirmaPKCS7Operador;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Clase principal dela capa
 */
public class eSign {
    
    //-- Algoritmos Soportados para la firma basica --//
    public static final String ALGORITMO_SHA1_RSA = "SHA1withRSA";
    public static final String ALGORITMO_SHA256_RSA = "SHA256withRSA";
    public static final String ALGORITMO_SHA384_RSA = "SHA384withRSA";
    public static final String ALGORITMO_SHA512_RSA = "SHA512withRSA";

    /**
     * Genera una firma detached para el documento proporcionado
     * @param estandardFirma el estandard de la firma (basica o PKCS7)
     * @param data el documento a firmar
     * @param privada la llave privada a usar para firmar
     * @param certificado el certificado de la llave privada
     * @param algoritmoHash el nombre del algoritmo usado para crear el resumen (hash) en caso
     * de que se vaya a usar firma PKCS7
     * @param algoritmoFirma el nombre del algoritmo de la firma electrónica
     * @return la firma codificada
     * @throws eSignException
     */
    public static String generarFirmaDetachedCodificada( String estandardFirma, byte[] data, PrivateKey privada, X509Certificate certificado, String algoritmoHash, String algoritmoFirma ) throws eSignException {
        try {
            switch ( estandardFirma ){
                //-- Firma basica --//
                case "basica":
                    byte[] firmaBasica = FirmaBasicaOperador.generarFirmaBasica( data, privada, algoritmoFirma );
                    return FirmaBasicaHelper.encode(firmaBasica);
                //-- Firma PKCS7 --//
                case "pkcs7":
                    byte[] firmaPKCS7 = FirmaPKCS7Operador.generarFirmaPKCS7(data, privada, certificado, null, algoritmoHash, false, false);
                    return FirmaPKCS7Helper.encode(firmaPKCS7);
            }
            throw new eSignException( "Estandard de firma no soportado <" + estandardFirma + ">" );
        }catch( Exception ex ){
            throw new eSignException( ex );
        }
    }
    
    /**
     * Verifica una firma detached convertida a string en BASE64 con cabeceros de BEGIN/END
     * @param data el documento a verificar
     * @param certificado el certificado que se usará para la verificación
     * @param firmaCodificada la firma codificada
     * @param algoritmoFirma el nombre del algoritmo de la firma electrónica (sólo requerido para firmas basicas)
     * @return true si la firma se valida para el documento y el certificado, false en cualquier otro caso
     * @throws eSignException
     */
    public static boolean verificarFirmaDetachedCodificada( byte[] data, X509Certificate certificado, String firmaCodificada, String algoritmoFirma )  throws eSignException  {
        try{
            //-- Firma Basica --//
            if ( FirmaBasicaHelper.isFirmaBasica(firmaCodificada) ){
                byte[] firma = FirmaBasicaHelper.decode( firmaCodificada );
                return FirmaBasicaOperador.verificarFirmaBasica( data, firma, certificado, algoritmoFirma );
            }
            //-- Firma PKCS7 --//
            if ( FirmaPKCS7Helper.isFirmaPKCS7( firmaCodificada ) ){
                byte[] pkcs7 = FirmaPKCS7Helper.decode(firmaCodificada);                
                return FirmaPKCS7Operador.verificarFirmaPKCS7Detached( data, pkcs7, certificado );
            }
            throw new eSignException( "Estandard de firma no identificado" );

        }catch( Exception ex ){
            throw new eSignException(ex);
        }
    }
    
}
