/*
 * Signs PDF files with iText and Bouncy Castle, and can also stamp text and images onto pages.
 * firmarPDFLocal signs in one pass with a private key held in memory. The other signing methods
 * split the work for a signer outside this code. getPropiedadesFirmaPDF prepares a document and
 * returns its pre-closed appearance, which setFirmaPDF(PdfSignatureAppearance, ...) later
 * completes with the external digest and signature. Alternatively, getHashPDF returns the SHA-1 of
 * the signed byte ranges, and setFirmaPDF(PdfReader, ...) rebuilds the document with the same kind
 * of arguments plus the date and signature. Every signing method writes into an in-memory buffer
 * and wraps any failure in PDFOperadorException.
 */
package flex.eSign.operadores;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfLiteral;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSigGenericPKCS;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import flex.eSign.helpers.PDFHelper;
import flex.eSign.operadores.exceptions.PDFOperadorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PDFOperador 
{
	/**
	 * Opens the file by absolute path. A null password opens it without one; otherwise the
	 * password's bytes in the platform default charset are used.
	 */
	public static PdfReader getPdfReader(File archivoPDF, String passLectura) throws PDFOperadorException
	{
		PdfReader pdfIn;
		
		try
		{
			pdfIn = passLectura == null? new PdfReader(archivoPDF.getAbsolutePath()): new PdfReader(archivoPDF.getAbsolutePath(), passLectura.getBytes());
		}
		catch(Exception ex)
		{
			throw new PDFOperadorException(ex);
		}
		
		return pdfIn;
	} 
	
	/**
	 * Draws one line of text on the over-content layer of the page, so it sits above the existing
	 * content. A null font or encoding falls back to Times Roman and CP1252, and the font is
	 * created again on each call.
	 */
	public static void agregarTexto(PdfStamper stamper, String texto, int pagina, int posX, int posY, int rotacion, int tamanoLetra, String fuente, String fuenteCodificacion, boolean fuenteEmbedded) throws DocumentException, IOException
	{
		if (fuente == null) {fuente = BaseFont.TIMES_ROMAN;}
		if (fuenteCodificacion == null) {fuenteCodificacion = BaseFont.CP1252;}
		
        PdfContentByte cb = stamper.getOverContent(pagina);
		cb.beginText();
		
		BaseFont bf = BaseFont.createFont(fuente, fuenteCodificacion, fuenteEmbedded);
		cb.setFontAndSize(bf, tamanoLetra);
		// With ALIGN_LEFT, the left end of the text's baseline lands at (posX, posY), and the text
		// is turned by rotacion degrees about that point.
		cb.showTextAligned(cb.ALIGN_LEFT, texto, posX, posY,rotacion);

        cb.endText();
	}
	
	/**
	 * The matrix (width, 0, 0, height, posX, posY) scales the image's unit square to width by
	 * height points with its lower-left corner at (posX, posY).
	 */
	public static void agregarImagen(PdfStamper stamper, Image staticImage,int pagina, float width ,float height,int posX, int posY) throws DocumentException
	{
		PdfContentByte cb = stamper.getOverContent(pagina);
        cb.addImage(staticImage, width, 0, 0, height, posX, posY);
	}
	
	/**
	 * Builds a detached PKCS#7 in process with the given key and returns the whole signed PDF.
	 * cadena[0] must be the signer's certificate; an empty chain fails at the CN lookup.
	 */
	public static byte[] firmarPDFLocal(PdfReader pdfIn, PrivateKey key, X509Certificate[] cadena, String passLectura, String passEscritura, String razon, String locacion, String contacto, String algoritmoHash, boolean visible, int pagina, byte[] imagen, float imagenP1X, float imagenP1Y, float imagenP2X, float imagenP2Y, int imagenRotacion) throws PDFOperadorException
	{
		try
		{
			// Required because the CertStore and the CMS generator below ask for the "BC" provider
			// by name.
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			
			ByteArrayOutputStream pdfFirmado = new ByteArrayOutputStream();
			// The '\0' version keeps the source PDF's version, and the output goes to the memory
			// buffer returned at the end.
			PdfStamper pdf_stamper = PdfStamper.createSignature(pdfIn, pdfFirmado, '\0');
			PdfSignatureAppearance propiedadesFirma = pdf_stamper.getSignatureAppearance();
	
	        propiedadesFirma.setCrypto(null, cadena, null, null);
	  
	        propiedadesFirma.setAcro6Layers(true);
	        propiedadesFirma.setCrypto(key, cadena, null, PdfSignatureAppearance.SELF_SIGNED);
	        
	        if(passLectura != null)
	        {
	        	// Uses passLectura as the user password and passEscritura as the owner password
	        	// with permission flags 2580. Here this happens only when passLectura is set.
	        	pdf_stamper.setEncryption(true, passLectura, passEscritura, 2580);
		        pdf_stamper.setFormFlattening(false);
	        }
	        
	        if(visible)
	        {
		        if(imagen != null)
		        {
		        	propiedadesFirma.setImage(Image.getInstance(imagen));
		        }
		        // The rectangle corners are (P1X, P1Y) and (P2X, P2Y) on page pagina, in a field
		        // named "Firma Electronica".
		        propiedadesFirma.setVisibleSignature(new Rectangle(imagenP1X, imagenP1Y, imagenP2X, imagenP2Y, imagenRotacion), pagina, "Firma Electronica");
	        }
	        
	        if(razon != null)
	        {
	        	propiedadesFirma.setReason(razon);
	        }
	        
	        if(locacion != null)
	        {
	        	propiedadesFirma.setLocation(locacion);
	        }
	        
	        if(contacto != null)
	        {
	        	propiedadesFirma.setContact(contacto);
	        }
	
	        // The dictionary is marked adbe.pkcs7.detached, and the signer name is the CN of the
	        // first certificate.
	        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
	        dic.setDate(new PdfDate(propiedadesFirma.getSignDate()));
	        dic.setName(PdfPKCS7.getSubjectFields(cadena[0]).getField("CN"));
	        
	        // Reason and location are copied into the signature dictionary; contact is set only on
	        // the appearance.
	        if (propiedadesFirma.getReason() != null)
	        {
	            dic.setReason(propiedadesFirma.getReason()); 
	        }
	        
	        if (propiedadesFirma.getLocation() != null)
	        {
	            dic.setLocation(propiedadesFirma.getLocation());
	        } 
	
	        propiedadesFirma.setCryptoDictionary(dic);
	
	        // Space reserved for the signature (hex encoded, plus delimiters), with the certificates it carries
	        int csize = 4000;
	        for (X509Certificate certificado : cadena)
	        {
	        	csize += certificado.getEncoded().length;
	        }
	        // The /Contents entry is excluded from the signed ranges and is sized in hex
	        // characters. Example: one 1200-byte certificate gives csize 5200, so 10402 characters
	        // are reserved.
	        HashMap exc = new HashMap();
	        exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));
	        propiedadesFirma.preClose(exc);
	        
	        CMSSignedDataGenerator sg = new CMSSignedDataGenerator();
	        
	        // A null name makes the string switch throw NullPointerException, which the catch
	        // below wraps.
	        switch (algoritmoHash) 
	        {
        	case "SHA-1":
        		sg.addSigner(key, cadena[0], CMSSignedDataGenerator.DIGEST_SHA1);
        		break;
        	case "SHA-256":
        		sg.addSigner(key, cadena[0], CMSSignedDataGenerator.DIGEST_SHA256);
        		break;
        	default:
        		throw new PDFOperadorException("Algoritmo de hash no soportado <"+algoritmoHash+">");
	        }
	        
	        ArrayList list = new ArrayList();
	        for (int i = 0; i < cadena.length; i++) 
	        {
	            list.add(cadena[i]);
	        }
	        
	        // Every certificate in the chain is embedded in the CMS structure.
	        CertStore chainStore = CertStore.getInstance("Collection",new CollectionCertStoreParameters(list), "BC");
	
	        sg.addCertificatesAndCRLs(chainStore);
	        
	        // PDFHelper derives the content to sign from the pre-closed appearance.
	        CMSProcessable content = PDFHelper.getCMSProcessableOject(propiedadesFirma);
	       
	        // Passing false leaves the content out of the CMS, matching the detached sub-filter.
	        CMSSignedData signedData = sg.generate(content, false, "BC");
	        
	        byte[] pk = signedData.getEncoded();
	        // Zero padding makes the hex string fill exactly the reserved csize*2+2 characters. A
	        // PKCS#7 longer than csize makes arraycopy throw.
	        byte[] outc = new byte[csize];
	        
	        PdfDictionary dic2 = new PdfDictionary();
	        System.arraycopy(pk, 0, outc, 0, pk.length);
	        dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));
	        // Only after close are the signature and trailer written, so the buffer is read after
	        // this call.
	        propiedadesFirma.close(dic2);
	        
	        return pdfFirmado.toByteArray();
		}
		catch(Exception ex)
		{
			throw new PDFOperadorException(ex);
		}
	}

	/**
	 * Prepares an unsigned document for an external signer and returns the appearance in its
	 * pre-closed state. The stamper's output buffer is reachable only through the appearance, so
	 * the result must go to setFirmaPDF(PdfSignatureAppearance, ...). Encryption applies when
	 * either password is set.
	 */
	public static PdfSignatureAppearance getPropiedadesFirmaPDF(PdfReader pdfIn, X509Certificate[] cadena, String passLectura, String passEscritura, String razon, String locacion, String contacto, boolean visible, int pagina, byte[] imagen, float imagenP1X, float imagenP1Y, float imagenP2X, float imagenP2Y, int imagenRotacion)  throws PDFOperadorException
	{
		try
		{
			ByteArrayOutputStream pdfFirmado = new ByteArrayOutputStream();
			PdfStamper pdf_stamper = PdfStamper.createSignature(pdfIn, pdfFirmado, '\0');
			PdfSignatureAppearance propiedadesFirma = pdf_stamper.getSignatureAppearance();
	
			// An empty string is placed in the appearance's layer-4 text.
			propiedadesFirma.setLayer4Text("");
			
			if(passLectura != null || passEscritura != null)
			{	
		        pdf_stamper.setEncryption(true, passLectura, passEscritura, 2580);
	
		        pdf_stamper.setFormFlattening(false);
			}
	        
	        if(razon != null)
	        {
	        	propiedadesFirma.setReason(razon);
	        }
	        
	        if(locacion != null)
	        {
	        	propiedadesFirma.setLocation(locacion);
	        }
	        
	        if(contacto != null)
	        {
	        	propiedadesFirma.setContact(contacto);
	        }
	        	        
	        if(visible)
	        {
		        if(imagen != null)
		        {
		        	propiedadesFirma.setImage(Image.getInstance(imagen));
		        }
		        propiedadesFirma.setVisibleSignature(new Rectangle(imagenP1X,imagenP1Y,imagenP2X,imagenP2Y,imagenRotacion), pagina, "Firma Electronica");
	        }
	
	        // The WINCER_SIGNED filter is given the chain but no key, because the signature value
	        // comes from outside.
	        propiedadesFirma.setCrypto(null, cadena, null, PdfSignatureAppearance.WINCER_SIGNED);
	
	        // The placeholders are a 256-byte signature and a 20-byte digest. preClose then
	        // reserves /Contents room for a PKCS#7 of that shape.
	        propiedadesFirma.setExternalDigest(new byte[256], new byte[20], "RSA");
	        propiedadesFirma.preClose();
	        
	        return propiedadesFirma;
		}
		catch(Exception ex)
		{
			throw new PDFOperadorException(ex);
		}
	}
	
	/**
	 * Finishes a document prepared by getPropiedadesFirmaPDF. The reserved byte count is taken
	 * from the /Contents literal: 8194 characters minus the 2 delimiters, halved, gives 4096
	 * bytes. The given signature and digest are put into iText's PKCS#7, which is zero-padded into
	 * that space before closing.
	 */
	@SuppressWarnings("deprecation")
	public static byte[] setFirmaPDF(PdfSignatureAppearance propiedadesFirma, byte[] hash, byte[] firma)  throws PDFOperadorException
	{
		try 
		{
			PdfSigGenericPKCS pkcs = propiedadesFirma.getSigStandard();
			PdfLiteral literal = (PdfLiteral) pkcs.get(PdfName.CONTENTS);
			int length = (literal.getPosLength() - 2) / 2;
			byte[] oo = new byte[length];
			PdfPKCS7 signer2 = pkcs.getSigner();
			
			signer2.setExternalDigest(firma, hash, "RSA");

			PdfDictionary dic = new PdfDictionary();
			byte[] pkcs7 = signer2.getEncodedPKCS7();
			System.arraycopy(pkcs7, 0, oo, 0, pkcs7.length);
			dic.put(PdfName.CONTENTS, new PdfString(oo).setHexWriting(true));
			propiedadesFirma.close(dic);
			
			// The cast holds because getPropiedadesFirmaPDF created the stamper over a
			// ByteArrayOutputStream.
			ByteArrayOutputStream pdfFirmado = (ByteArrayOutputStream)PDFHelper.getOriginalout(propiedadesFirma);
			
			return pdfFirmado.toByteArray();
		}
		catch(Exception ex)
		{
			throw new PDFOperadorException(ex);
		}
	}
	
	/**
	 * Prepares the document with placeholder crypto and a fixed signing date, then returns the
	 * SHA-1 over its range stream, which is every byte except /Contents. The document is then
	 * closed with a placeholder PKCS#7, and that output is discarded.
	 */
	@SuppressWarnings("deprecation")
	public static byte[] getHashPDF(PdfReader pdfIn, X509Certificate[] cadena, String passLectura, String passEscritura, String razon, String locacion, String contacto, boolean visible, int pagina, byte[] imagen, float imagenP1X, float imagenP1Y, float imagenP2X, float imagenP2Y, int imagenRotacion, Date date)  throws PDFOperadorException
	{
		try
		{
			ByteArrayOutputStream pdfFirmado = new ByteArrayOutputStream();
			PdfStamper pdf_stamper = PdfStamper.createSignature(pdfIn, pdfFirmado, '\0');
			PdfSignatureAppearance propiedadesFirma = pdf_stamper.getSignatureAppearance();

			propiedadesFirma.setLayer4Text("");
			
			if(passLectura != null || passEscritura != null)
			{	
		        pdf_stamper.setEncryption(true, passLectura, passEscritura, 2580);

		        pdf_stamper.setFormFlattening(false);
			}
	        
	        if(razon != null)
	        {
	        	propiedadesFirma.setReason(razon);
	        }
	        
	        if(locacion != null)
	        {
	        	propiedadesFirma.setLocation(locacion);
	        }
	        
	        if(contacto != null)
	        {
	        	propiedadesFirma.setContact(contacto);
	        }
	        	        
	        if(visible)
	        {
		        if(imagen != null)
		        {
		        	propiedadesFirma.setImage(Image.getInstance(imagen));
		        }
		        propiedadesFirma.setVisibleSignature(new Rectangle(imagenP1X,imagenP1Y,imagenP2X,imagenP2Y,imagenRotacion), pagina, "Firma Electronica");
	        }
	
	        propiedadesFirma.setCrypto(null, cadena, null, PdfSignatureAppearance.WINCER_SIGNED);
	        // Pins the signing time to the caller's date; setFirmaPDF(PdfReader, ...) applies its
	        // date the same way.
	        propiedadesFirma.setSignDate(new Calendar.Builder().setInstant(date).build());
	
	        propiedadesFirma.setExternalDigest(new byte[256], new byte[20], "RSA");
	        propiedadesFirma.preClose();

	        MessageDigest digestOperator = MessageDigest.getInstance("SHA1");
			byte[] buffer = new byte[8192];
			int x;
			
			InputStream iStream = propiedadesFirma.getRangeStream();
			
			// The loop ends when read returns -1 at end of stream, or 0.
			while ((x = iStream.read(buffer)) > 0) 
			{
				digestOperator.update(buffer, 0, x);
			}
			
			byte[] hash = digestOperator.digest();
			
			
			PdfSigGenericPKCS pkcs = propiedadesFirma.getSigStandard();
			PdfLiteral literal = (PdfLiteral) pkcs.get(PdfName.CONTENTS);
			int length = (literal.getPosLength() - 2) / 2;
			byte[] oo = new byte[length];
			PdfPKCS7 signer2 = pkcs.getSigner();

			PdfDictionary dic = new PdfDictionary();
			byte[] pkcs7 = signer2.getEncodedPKCS7();
			System.arraycopy(pkcs7, 0, oo, 0, pkcs7.length);
			dic.put(PdfName.CONTENTS, new PdfString(oo).setHexWriting(true));
			// Closing completes the stamper; only the digest is kept.
			propiedadesFirma.close(dic);
			
			return hash;
		}
		catch(Exception ex)
		{
			throw new PDFOperadorException(ex);
		}
	}
	
	/**
	 * Rebuilds the signature in one pass from a fresh reader, with the given digest and signature
	 * as the external values. iText assembles and writes the PKCS#7 when the stamper closes. The
	 * visible rectangle, reason, location, contact, passwords and date are applied as they are in
	 * getHashPDF.
	 */
	@SuppressWarnings("deprecation")
	public static byte[] setFirmaPDF(PdfReader pdfIn, X509Certificate[] cadena, String passLectura, String passEscritura, String razon, String locacion, String contacto, boolean visible, int pagina, byte[] imagen, float imagenP1X, float imagenP1Y, float imagenP2X, float imagenP2Y, int imagenRotacion,Date date, byte[] hash, byte[] firma)  throws PDFOperadorException
	{
		try 
		{
			ByteArrayOutputStream pdfFirmado = new ByteArrayOutputStream();
			PdfStamper pdf_stamper = PdfStamper.createSignature(pdfIn, pdfFirmado, '\0');
			PdfSignatureAppearance propiedadesFirma = pdf_stamper.getSignatureAppearance();
			
	        propiedadesFirma.setCrypto(null, cadena, null, PdfSignatureAppearance.WINCER_SIGNED);
	        propiedadesFirma.setSignDate(new Calendar.Builder().setInstant(date).build());

	        propiedadesFirma.setExternalDigest(firma, hash, "RSA");
	        
	        if(visible)
	        {
		        if(imagen != null)
		        {
		        	propiedadesFirma.setImage(Image.getInstance(imagen));
		        }
		        
		        propiedadesFirma.setVisibleSignature(new Rectangle(imagenP1X,imagenP1Y,imagenP2X,imagenP2Y,imagenRotacion), pagina, "Firma Electronica");
	        }
			
	        if(razon != null)
	        {
	        	propiedadesFirma.setReason(razon);
	        }
	        
	        if(locacion != null)
	        {
	        	propiedadesFirma.setLocation(locacion);
	        }
	        
	        if(contacto != null)
	        {
	        	propiedadesFirma.setContact(contacto);
	        }
			
			if(passLectura != null || passEscritura != null)
			{
		        pdf_stamper.setEncryption(true, passLectura, passEscritura, 2580);
		        pdf_stamper.setFormFlattening(false);
			}
	        
			// Closing writes the signature and the rest of the file into pdfFirmado before it is
			// read.
			pdf_stamper.close();
	        
			return pdfFirmado.toByteArray();
		}
		catch(Exception ex)
		{
			throw new PDFOperadorException(ex);
		}
	}
}
