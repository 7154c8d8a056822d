package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.FirmaPKCS7HelperException;
import flex.utils.exceptions.SMimeUtilException;

/**
 * Manejo de firmas en formato PKCS7
 */
public class FirmaPKCS7Helper {
    
    private static final String BEGIN_PKCS7 = "-----BEGIN PKCS7-----";
    private static final String END_PKCS7 = "-----END PKCS7-----";
    
    /**
     * Codificar a Base64
     * @param object La firma a convertir a formato PKCS7 (Base64 + Cabecero BEGIN/ END)
     * @return La firma en formato PKCS7 representado como una cadena
     * @throws SMimeUtilException En caso de que ocurra un error al convertir a base64
     */
    public static String encode( byte[] object ) throws SMimeUtilException {
        return new StringBuilder().append(BEGIN_PKCS7)
                .append("\n")
                .append( SMimeHelper.codificar(object) )
                .append("\n")
                .append(END_PKCS7).toString();
    }
    
    /**
     * Decodificar un String en Base64 a un objeto firma en formato PKCS7
     * @param firmaCodificada la firma codificada como un String con codificación Base 64
     * con cabeceros BEGIN/END
     * @return La firma PKCS7 decodificada
     * @throws FirmaPKCS7HelperException En caso de que el String no tenga asociado la
     * firma en formato PKCS7
     * @throws SMimeUtilException En caso de que ocurra un error en la decodificación Base64
     */
    public static byte[] decode( String firmaCodificada ) throws FirmaPKCS7HelperException, SMimeUtilException {
        
        firmaCodificada = firmaCodificada.trim();
        //-- Validar que sea PKCS7 --//
        if ( isFirmaPKCS7(firmaCodificada) ){
            //-- Remover los cabeceros si es necesario --//
            if ( firmaCodificada.startsWith(BEGIN_PKCS7) ){
                firmaCodificada = firmaCodificada.replace(BEGIN_PKCS7, "");
            }
            
            if ( firmaCodificada.endsWith(END_PKCS7) ){
                firmaCodificada = firmaCodificada.replace(END_PKCS7, "");
            }
            
            return SMimeHelper.decodifica(firmaCodificada);
        }else{
            throw new FirmaPKCS7HelperException();
        }
        
    }

    /**
     * Verificar si un String contiene una firma en formato PKCS7
     * @param firmaCodificada el String que se quiere verificar
     * @return true si el String pertenece a una firma en formato PKCS7
     */
    public static boolean isFirmaPKCS7( String firmaCodificada ) {
        firmaCodificada = firmaCodificada.trim();
        if ( firmaCodificada.startsWith(BEGIN_PKCS7) && firmaCodificada.endsWith(END_PKCS7) ){
            return true;
        }
        return false;
    }
    
}
