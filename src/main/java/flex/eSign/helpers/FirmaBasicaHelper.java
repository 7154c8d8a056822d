package flex.eSign.helpers;

import flex.eSign.helpers.exceptions.FirmaBasicaHelperException;
import flex.utils.exceptions.SMimeUtilException;

/**
 * Manejo de firmas en formato Basico
 */
public class FirmaBasicaHelper {
    
    private static final String BEGIN_BASIC_SIGNATURE = "-----BEGIN BASIC SIGNATURE-----";
    private static final String END_BASIC_SIGNATURE = "-----END BASIC SIGNATURE-----";
    
    /**
     * Codificar a Base64
     * @param firma La firma a convertir a formato Basico (Base64 + Cabeceros BEGIN/END)
     * @return La firma codificada como String
     * @throws SMimeUtilException En caso de que ocurra un error al convertir a Base64
     */
    public static String encode( byte[] firma ) throws SMimeUtilException {
        StringBuilder contenido = new StringBuilder()
                .append(BEGIN_BASIC_SIGNATURE)
                .append("\n")
                .append( SMimeHelper.codificar(firma) )
                .append("\n")
                .append(END_BASIC_SIGNATURE);
        
        return contenido.toString();
        
    }

    /**
     * Decodificar de un String en formato Basico
     * @param firmaCodificada La firma como un string con codificación Base 64 con cabeceros BEGIN/END
     * @return La firma decodificada
     * @throws FirmaBasicaHelperException En caso de que la firma codificada no sea Basica
     * @throws SMimeUtilException En caso de que ocurra un error en la decodificación del Base64
     */
    public static byte[] decode( String firmaCodificada ) throws FirmaBasicaHelperException, SMimeUtilException {
        //-- Limpiar --//
        firmaCodificada = firmaCodificada.trim();
        //-- Validar que se una firma basica --//
        if ( isFirmaBasica( firmaCodificada ) ){
            
            //-- Remover los cabeceros si es necesario --//
            if ( firmaCodificada.startsWith(BEGIN_BASIC_SIGNATURE) ){
                firmaCodificada = firmaCodificada.replace(BEGIN_BASIC_SIGNATURE, "");
            }
            
            if ( firmaCodificada.endsWith(END_BASIC_SIGNATURE) ){
                firmaCodificada = firmaCodificada.replace(END_BASIC_SIGNATURE, "");
            }
            
            return SMimeHelper.decodifica( firmaCodificada );
            
        }else{
            throw new FirmaBasicaHelperException();
        }
    }

    /**
     * Valida si el String es una firma en formato Basico
     * @param firmaCodificada el string que contiene la firma
     * @return true si el String tiene una firma formato basico
     */
    public static boolean isFirmaBasica( String firmaCodificada ) {
        firmaCodificada = firmaCodificada.trim();
        if ( firmaCodificada.startsWith(BEGIN_BASIC_SIGNATURE) && firmaCodificada.endsWith(END_BASIC_SIGNATURE) ){
            return true;
        }
        return false;
    }

    
}
