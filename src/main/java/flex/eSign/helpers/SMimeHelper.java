/*
 * Provides Base64 encoding and decoding through JavaMail's MimeUtility, plus CMS enveloped-data
 * encryption and decryption with BouncyCastle. The string variants codificar and decodificar wrap
 * the byte-level codifica and decodifica, converting with the platform default charset, and
 * codificar strips the line breaks the MIME encoder inserts by calling
 * StringHelper.eliminarRetornos. encryptData wraps data for one certificate holder and decryptData
 * unwraps it with the matching private key. Errors in codifica, decodifica and decryptData are
 * printed and reported as a null result, while encryptData throws IOException instead.
 */
package flex.eSign.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class SMimeHelper {

    /**
     * Encoding name handed to MimeUtility in both directions; because it is public and not final,
     * changing it changes both encoding and decoding.
     */
    public static String CODIFICACION = "base64";

    /**
     * Codifica los datos (Bytes) especificados en Base 64.
     * @param datos
     * @return
     */
    public static byte[] codifica(byte[] datos) {
        byte[] aux = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream codificada = MimeUtility.encode(baos, CODIFICACION);
            codificada.write(datos);
            // Closing the encoder flushes the final Base64 group and its padding, so it must
            // happen before the buffer is read.
            codificada.close();
            aux = baos.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MessagingException ex) {
            ex.printStackTrace();
        }
        return aux;
    }

    /**
     * Codifica los datos en base 64 y devuelve un String sin saltos de linea
     * @param datos
     * @return Resultado
     */
    public static String codificar(byte[] datos) {
        String result = new String(codifica(datos));
        // The MIME encoder splits its output into lines; dropping CR and LF leaves one continuous
        // Base64 string.
        result = StringHelper.eliminarRetornos(result);
        return result;
    }

    /**
     * Decodifica los datos (Bytes) de Base 64.
     * @param datos
     * @return
     */
    public static byte[] decodifica(String datos) {
        InputStream b64is = null;
        byte[] res = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(datos.getBytes());
            b64is = MimeUtility.decode(bais, CODIFICACION);
            // Decoded Base64 is never longer than its encoded form, so a buffer of the input's
            // length is big enough; for example "SGVsbG8=" gives an 8-byte buffer and 5 decoded
            // bytes.
            byte[] tmp = new byte[datos.getBytes().length];
            // read returns -1 at end of stream; clamping to 0 turns empty input into an empty
            // array instead of a negative array size.
            int n = Math.max(b64is.read(tmp), 0);
            res = new byte[n];
            System.arraycopy(tmp, 0, res, 0, n);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MessagingException ex) {
            ex.printStackTrace();
        } finally {
            try {
                b64is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Decodifica un String en base 64
     * @param datos
     * @return Resultado
     */
    public static String decodificar(String datos) {
        byte[] aux = decodifica(datos);
        // Bytes become text with the platform default charset, matching how codificar builds its
        // string.
        String resultado = new String(aux);
        return resultado;
    }

    /**
     * Encripta los datos proporcionados con el
     * certificado especificado.
     *
     * @param data
     * @param certificado
     * @return
     * @throws IOException
     */
    public static byte[] encryptData(byte[] data, X509Certificate certificado) throws IOException {
        CMSEnvelopedData ed = null;
        try {
            // Builds a CMS EnvelopedData in which a generated content key encrypts the data with
            // triple-DES in CBC mode, and that key is wrapped with the certificate's public key by
            // key transport.
            CMSTypedData msg = new CMSProcessableByteArray(data);
            CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
            Provider provider = new BouncyCastleProvider();
            // Registers BouncyCastle globally; Security.addProvider leaves the list unchanged when
            // a provider of that name is already installed.
            Security.addProvider(provider);
            edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                    certificado).setProvider(provider));

            ed = edGen.generate(msg, new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(provider).build());
        } catch (CMSException ex) {
            // Each of the three checked failures is rethrown as IOException carrying the original
            // cause.
            throw new IOException(ex);
        } catch (OperatorCreationException ex) {
            throw new IOException(ex);
        } catch (CertificateException ex) {
            throw new IOException(ex);
        }
        // Returns the encoded ContentInfo, the same form decryptData parses.
        return ed.getEncoded();
    }

    /**
     * Desencripta los datos proporcionados con la
     * llave privada especificada.
     *
     * @param decKey
     * @param encData
     * @return
     */
    public static byte[] decryptData(PrivateKey decKey, byte[] encData) {
        byte[] retdata = null;
        try {
            CMSEnvelopedData ed = new CMSEnvelopedData(encData);
            RecipientInformationStore recipients = ed.getRecipientInfos();
            Collection c = recipients.getRecipients();
            Iterator it = c.iterator();
            // Only the first recipient is tried, so data enveloped for several recipients decrypts
            // only if the key matches that first one; with no recipients the result stays null.
            if (it.hasNext()) {
                RecipientInformation recipient = (RecipientInformation) it.next();
                retdata = recipient.getContent(new JceKeyTransEnvelopedRecipient(decKey).setProvider(new BouncyCastleProvider()));
            }
        } catch (Exception ex) {
            // Any failure, including a key that does not match the recipient, is printed and
            // yields null.
            ex.printStackTrace();
        }
        return retdata;
    }
}
