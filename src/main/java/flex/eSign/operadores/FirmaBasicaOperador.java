package flex.eSign.operadores;

import flex.eSign.helpers.FirmaBasicaHelper;
import flex.eSign.helpers.exceptions.FirmaBasicaHelperException;
import flex.eSign.operadores.exceptions.FirmaBasicaException;
import flex.utils.exceptions.SMimeUtilException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Operaciones con firmas en formato Basico
 */
public class FirmaBasicaOperador {

    private static Provider bc = new BouncyCastleProvider();
    
    public FirmaBasicaOperador(){
        Security.addProvider(bc);
    }
    
    /**
     * Generar firma electronica
     * @param dataAFirmar contenido a firmar
     * @param llavePrivada llave privada que firma electronicamente
     * @param algoritmoFirmaEletronica nombre del algoritmo de la firma electronica
     * @return la firma electronica generada
     * @throws flex.eSign.operadores.exceptions.FirmaBasicaException 
     */
    public static byte[] generarFirmaBasica( byte[] dataAFirmar, PrivateKey llavePrivada, String algoritmoFirmaEletronica ) throws FirmaBasicaException {
        
        algoritmoFirmaEletronica = algoritmoFirmaEletronica.trim();
        
        try {
            Signature firmaElectronica = Signature.getInstance(algoritmoFirmaEletronica);

            firmaElectronica.initSign(llavePrivada);
            firmaElectronica.update(dataAFirmar);

            return firmaElectronica.sign();
            
        } catch (SignatureException ex) {
            Logger.getLogger(FirmaBasicaOperador.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmaBasicaException(FirmaBasicaException.ERROR_GENERACION_FIRMA);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(FirmaBasicaOperador.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmaBasicaException(FirmaBasicaException.ERROR_LLAVE_PRIVADA_INVALIDA);
        } catch (NoSuchAlgorithmException ex) {
            throw new FirmaBasicaException(FirmaBasicaException.ERROR_ALGORITMOS_DESCONOCIDOS);
        }
        
        
    }

    /**
     * Verifica si la firma corresponde al contenido dado y al algoritmo especificado
     * @param dataAVerificar contenido a usar en la verificación
     * @param firmaElectronica firma electronica 
     * @param certificadoEntidad certificado de la entidad para determinar la integridad del contenido
     * @param algoritmoFirmaEletronica nombre del algoritmo de la firma electrónica
     * @return true si la firma es válida para el contenido y el certificado
     * @throws flex.eSign.operadores.exceptions.FirmaBasicaException 
     */
    public static boolean verificarFirmaBasica( byte[] dataAVerificar, byte[] firmaElectronica, X509Certificate certificadoEntidad, String algoritmoFirmaEletronica ) throws FirmaBasicaException {
        
        algoritmoFirmaEletronica = algoritmoFirmaEletronica.trim();
        
         try {
             //-- Revisar si hay que transformar la firma --//
             if ( FirmaBasicaHelper.isFirmaBasica( new String(firmaElectronica) ) ){
                 firmaElectronica = FirmaBasicaHelper.decode( new String(firmaElectronica) );
             }
             
            //--------Verificación de la Firma Electrónica-------//
            /* Se crea un objeto Signature y se inicializa con el certificado de la entidad. Se pasa el contenido
             * al objeto y se verifica la integridad del contenido haciendo uso de la firma electrónica y el certificado
             * de la entidad*/
            Signature firma = Signature.getInstance(algoritmoFirmaEletronica);
            firma.initVerify(certificadoEntidad);
            firma.update(dataAVerificar);

            return firma.verify(firmaElectronica);
         
        } catch (SMimeUtilException ex) {
            Logger.getLogger(FirmaBasicaOperador.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmaBasicaException( ex );
        } catch (FirmaBasicaHelperException ex) {
            Logger.getLogger(FirmaBasicaOperador.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmaBasicaException( ex );
        } catch (SignatureException ex){
             if ( ex.getMessage().equals("Signature encoding error") ){
                 throw new FirmaBasicaException(FirmaBasicaException.ERROR_CODIFICACION_FIRMA + " " + algoritmoFirmaEletronica );
             }
            Logger.getLogger(FirmaBasicaOperador.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmaBasicaException(FirmaBasicaException.ERROR_VERIFICACION_FIRMA);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(FirmaBasicaOperador.class.getName()).log(Level.SEVERE, null, ex);
            throw new FirmaBasicaException(FirmaBasicaException.ERROR_CETIFICADO_INVALIDO);
        } catch (NoSuchAlgorithmException ex) {
            throw new FirmaBasicaException(FirmaBasicaException.ERROR_ALGORITMOS_DESCONOCIDOS);
        } 
    
    }
    
}
