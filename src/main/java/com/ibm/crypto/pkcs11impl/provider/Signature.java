/*
 * Adapts a PKCS#11 session to signing and verification with one stored mechanism code. An init
 * method turns the given key into this package's key type if it is not one already, then starts
 * the session's sign or verify operation. engineUpdate feeds data into whichever operation the
 * last init started. The sign and verify methods finish it, either through the session's final
 * call or in one call over the whole data. Verification reshapes DER-encoded DSA and ECDSA
 * signatures into a fixed-width r followed by s, using key sizes recorded at init. A key converted
 * during init is removed once the next sign or verify returns normally, so init must come first on
 * the same session.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.crypto.provider.RSAKeyFactory;
import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.KeyUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.EllipticCurve;

/**
 * Native signature implementation.
 *
 * Elliptic Curve Digital Signature Algorithm signatures are converted
 * from ASN1 format into plain form for verification, using the key size.
 */

final class Signature {

    /** MessageDigest instance */
    private MessageDigest msgdig;

    /**
     * If a key is converted to a hardware key, this variable
     * will be set so that the PKCS11Key object may be deleted
     */
    private PKCS11Key hw_key_to_delete = null;
    
    /** Whether the implementation is signing or verifying */
    private boolean isSign;

    /** The native mechanism */
    private int mechanism;

    /** A maximum present modulus size for RSA is 2048 bits */
    private int modSize = 256;
    /**
     * Field size in bits of the EC public key given to the last verify init, e.g. 256 for a
     * 256-bit prime curve; asn1ToECDSA derives the byte width of r and s from it, and it stays 0
     * until such a key is seen.
     */
    private int ecKeySize = 0;

    /** Debugging */
    private static Debug debug = Debug.getInstance("pkcs11impl");
    private static String className = "com.ibm.crypto.pkcs11impl.provider.Signature";
    private Provider provider;
    /**
     * True when the os.arch property contains s390; asn1ToECDSA then fixes the width of r and s to
     * the key's byte length instead of widening it to fit the longer value.
     */
    boolean isZ = System.getProperty("os.arch").toLowerCase().contains("s390");

    /**
     * Only records the mechanism code passed to both signInit and verifyInit, and the provider
     * from which key factories are requested when a key must be converted.
     */
    protected Signature(int mechanism, Provider provider)
	throws NoSuchAlgorithmException, NoSuchProviderException {

    if (debug != null)
	debug.entry(16384L, className, "Signature", new Integer(mechanism));

	this.mechanism = mechanism;
	this.provider = provider;

    if (debug != null)
	debug.exit(16384L, className, "Signature");

    }

    /**
     * Keys already of this package's RSA, DSA or EC private key types are used as they are.
     * Standard RSA and DSA keys are translated by this provider's key factory, and a standard EC
     * key by PKCS11ECKeyFactory. Any other key type, or a failed or mistyped translation, ends in
     * InvalidKeyException before the session is touched.
     */
    protected void engineInitSign(Session sess, PrivateKey privateKey)
    throws InvalidKeyException {
	    if (debug != null) {
	        String keyString = privateKey.toString();
	        debug.entry(16384L, className, "engineInitSign", keyString);  //$NON-NLS-1$
	    }
	
	    // engineUpdate reads this flag to choose signUpdate over verifyUpdate.
	    isSign = true;
	    PrivateKey ppkey = privateKey;
	
	    if ( !(privateKey instanceof RSAPrivateKey) &&
	            !(privateKey instanceof DSAPrivateKey) &&
	            !(privateKey instanceof PKCS11ECPrivateKey)		) {	// Is this a PKCS11 private key

	        // The standard RSA (including CRT) and DSA interface types go to the key-factory
	        // branch below; among the remaining types only ECPrivateKey is converted.
	        if ( !(privateKey instanceof java.security.interfaces.RSAPrivateKey) &&
	                !(privateKey instanceof RSAPrivateCrtKey) &&
	                !(privateKey instanceof java.security.interfaces.DSAPrivateKey) ) { // Is it a well known private key

	            if (privateKey instanceof ECPrivateKey) {

	                try {
	                    // Generate internal structured PKCS11 key materials.

	                    PKCS11ECKeyFactory kf = new PKCS11ECKeyFactory(provider);
	                    ppkey = kf.implTranslatePrivateKey(privateKey);
	                    // Only keys created here are recorded for removal, so a key the caller
	                    // passes in already in this package's type is not deleted by the later
	                    // sign call.
	                    hw_key_to_delete = (PKCS11Key)ppkey;

		        } catch (Exception e) {
			  if (debug != null)
			      debug.exception(16384L, className, "engineInitSign_2", e); 
			  throw new InvalidKeyException("Cannot convert private key: " + privateKey + " with reason: " + e.getMessage()); //$NON-NLS-2$
			}
	            } else {
	                if (debug != null) {
	                    debug.exception(16384L, className, "engineInitSign_2", new InvalidKeyException("not a PKCS11 DSA or PKCS11 RSA private key")); //$NON-NLS-1$ //$NON-NLS-2$
	                    debug.exit(16384L, className, "engineInitSign");  //$NON-NLS-1$
	                }
	                throw new InvalidKeyException("not a DSA or RSA private key: " + privateKey); //$NON-NLS-1$
	            }
	        } else {
	            KeyFactory kf = null;

	            // Generate internal structured PKCS11 key materials.

	            String alg = privateKey.getAlgorithm();

	            try {
	                if (alg.equalsIgnoreCase("DSA")) {//$NON-NLS-1$
	                    kf = KeyFactory.getInstance("DSA", provider);//$NON-NLS-1$
	                    // If the factory returns another type, this cast throws
	                    // ClassCastException, which the catch below also reports as
	                    // InvalidKeyException.
	                    ppkey = (PKCS11PrivateKey)kf.translateKey(privateKey);
	                    hw_key_to_delete = (PKCS11Key)ppkey;
	                } else {
	                    // Every algorithm name other than DSA, compared without case, goes to the
	                    // RSA factory.
	                    kf = KeyFactory.getInstance("RSA", provider);//$NON-NLS-1$
	                    ppkey = (PKCS11PrivateKey)kf.translateKey(privateKey);
	                    hw_key_to_delete = (PKCS11Key)ppkey;
	                }
	            } catch (Exception e) {
	                if (debug != null) {
	                    debug.exception(16384L, className, "engineInitSign_1", new InvalidKeyException("Cannot convert private key: " + privateKey + " with reason: " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
	                    debug.exit(16384L, className, "engineInitSign");   //$NON-NLS-1$
	                }
	                throw new InvalidKeyException("Cannot convert private key: " + privateKey + " with reason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        }
	    }
	
	    PKCS11Object keyObject = null;
	
	    // The unqualified RSAPrivateKey, DSAPrivateKey and PKCS11ECPrivateKey are this package's
	    // types, each exposing the token object that signInit needs.
	    if (ppkey instanceof RSAPrivateKey) { 
	        keyObject = ((RSAPrivateKey)ppkey).getObject();
	        // Output buffer size for signing is the modulus length in bytes plus 10 spare bytes,
	        // e.g. a 2048-bit modulus gives 256 + 10 = 266. DSA and EC keys leave modSize as it
	        // was: 256, unless an earlier RSA init changed it.
	        modSize = ((RSAPrivateKey)ppkey).getModulus().bitLength() / 8 + 10;
	        // Passes the modulus bit length and public exponent with a 512-bit minimum and
	        // Integer.MAX_VALUE as maximum, so the check runs before the session operation starts.
	        RSAKeyFactory.checkKeyLengths(((RSAPrivateKey)ppkey).getModulus().bitLength(),
	                ((RSAPrivateKey)ppkey).getPublicExponent(),
	                512, Integer.MAX_VALUE);
	    } else if (ppkey instanceof DSAPrivateKey) {
	        keyObject = ((DSAPrivateKey)ppkey).getObject();
	    } else if (ppkey instanceof PKCS11ECPrivateKey){
		    keyObject = ((PKCS11ECPrivateKey)ppkey).getObject();
	    }
	
	    // Starts the token-side operation; later engineUpdate and engineSign calls on the same
	    // session continue it.
	    sess.signInit(mechanism, null, keyObject);
	
	    if (debug != null)
	        debug.exit(16384L, className, "engineInitSign");
	   
    }

    /**
     * Mirrors engineInitSign for public keys, except that a standard EC key is translated through
     * the provider's "EC" KeyFactory. For EC keys the curve's field size goes into ecKeySize so
     * engineVerify can widen DER-decoded r and s to a fixed length.
     */
    protected void engineInitVerify(Session sess, PublicKey publicKey)
    throws InvalidKeyException {

        if (debug != null) {
            String keyString = publicKey.toString();
            debug.entry(16384L, className, "engineInitVerify", keyString);  //$NON-NLS-1$
        }

        isSign = false;
        PublicKey ppkey = publicKey;

        // Keys already of this package's public key types skip translation and are not recorded
        // for removal.
        if (!(publicKey instanceof RSAPublicKey) &&
                !(publicKey instanceof DSAPublicKey) &&
                !(publicKey instanceof PKCS11ECPublicKey)) {	// Is this a PKCS11 public key

            if (!(publicKey instanceof  java.security.interfaces.RSAPublicKey) &&
                    !(publicKey instanceof java.security.interfaces.DSAPublicKey)) { // Is it a well known key

                if (publicKey instanceof ECPublicKey) {

                	try {
                		KeyFactory kf = KeyFactory.getInstance("EC", provider);
                		// The result is cast to ECPublicKey and then to PKCS11ECPublicKey; a
                		// factory returning another type throws ClassCastException, caught below.
                		ppkey = (ECPublicKey)kf.translateKey(publicKey);

                		EllipticCurve curve = ((PKCS11ECPublicKey)ppkey).getParams().getCurve();

                		ecKeySize = curve.getField().getFieldSize();
                		if (debug != null)
                			debug.text(16384L, className, "engineInitVerify_2", "Elliptic Curve key size: " + ecKeySize);
                		hw_key_to_delete = (PKCS11Key)ppkey;
                	} catch (Exception e) {
                		if (debug != null)
                			debug.exception(16384L, className, "engineInitVerify_2", e);
                		throw new InvalidKeyException("Cannot convert public key: " + publicKey + " with reason: " + e.getMessage()); //$NON-NLS-2$
                	}
                } else {
                	if (debug != null) {
                		debug.exception(16384L, className, "engineInitVerify_2", new InvalidKeyException("not a DSA, RSA, or EC public key")); //$NON-NLS-1$ //$NON-NLS-2$
                		debug.exit(16384L, className, "engineInitVerify");   //$NON-NLS-1$
                	}
                	throw new InvalidKeyException("not a DSA, RSA, or EC public key: " + publicKey); //$NON-NLS-1$
                }
            } else {
                KeyFactory kf = null;

                // Generate internal structured PKCS11 key materials.

                String alg = publicKey.getAlgorithm();

                try {
                    if (alg.equalsIgnoreCase("DSA")) {//$NON-NLS-1$
                        kf = KeyFactory.getInstance("DSA", provider);//$NON-NLS-1$
                        ppkey = (PKCS11PublicKey)kf.translateKey(publicKey);
                        hw_key_to_delete = (PKCS11Key)ppkey;
                    } else {
                        kf = KeyFactory.getInstance("RSA", provider);//$NON-NLS-1$
                        ppkey = (PKCS11PublicKey)kf.translateKey(publicKey);
                        hw_key_to_delete = (PKCS11Key)ppkey;
                    }
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, "engineInitVerify_1", new InvalidKeyException("Cannot convert public key: " + publicKey + " with reason: " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
                        debug.exit(16384L, className, "engineInitVerify");   //$NON-NLS-1$
                    }
                    throw new InvalidKeyException("Cannot convert public key: " + publicKey + " with reason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        PKCS11Object keyObject = null;

        if (ppkey instanceof RSAPublicKey)
        	keyObject = ((RSAPublicKey)ppkey).getObject();
        if (ppkey instanceof DSAPublicKey)
        	keyObject = ((DSAPublicKey)ppkey).getObject();
        else if (ppkey instanceof PKCS11ECPublicKey){
        	keyObject = ((PKCS11ECPublicKey)ppkey).getObject();

    		EllipticCurve curve = ((PKCS11ECPublicKey)ppkey).getParams().getCurve();

    		// Repeated here so that EC keys passed in already as PKCS11ECPublicKey also set
    		// ecKeySize; for a converted key it recomputes the same value.
    		ecKeySize = curve.getField().getFieldSize();
    		if (debug != null)
    			debug.text(16384L, className, "engineInitVerify_2", "Elliptic Curve key size: " + ecKeySize);

        }
	
	    // This verify operation is continued by engineUpdate and finished by engineVerify or
	    // engineDummyVerify.
	    sess.verifyInit(mechanism, null, keyObject);
	
	    if (debug != null)
	        debug.exit(16384L, className, "engineInitVerify");  //$NON-NLS-1$
    }

    /**
     * isSign starts false, so data passed before any init goes to verifyUpdate.
     */
    protected void engineUpdate(Session sess, byte[] data, int off, int len) {
        if (debug != null) {
            Object parms[] = { data, new Integer(off), new Integer(len) };
            debug.entry(16384L, className, "engineUpdate", parms);  //$NON-NLS-1$
        }

        if (isSign) {
        	sess.signUpdate(data, off, len);
        } else {
        	sess.verifyUpdate(data, off, len);
        }

        if (debug != null)
            debug.exit(16384L, className, "engineUpdate");  //$NON-NLS-1$
    }

    /**
     * Finishes a multi-part sign. The session writes into a buffer of modSize bytes and returns
     * the real length, and only that many bytes are returned, e.g. 256 of 266 for a 2048-bit RSA
     * key.
     */
    protected byte[] engineSign(Session sess)
	throws SignatureException {
	    	
        if (debug != null)
            debug.entry(16384L, className, "engineSign");  //$NON-NLS-1$

        int size = 0;
        byte[] signature = null;
        byte[] outdata = new byte[modSize];
	
	    size = sess.signFinal(outdata, 0);
	    
	    signature = new byte[size];
	    System.arraycopy(outdata, 0, signature, 0, size);

	    if (debug != null) {
	        debug.text(16384L, className, "engineSign", "Sign() size = " + size);  //$NON-NLS-1$ //$NON-NLS-2$
	        HexDumpEncoder hde = new HexDumpEncoder();
	        debug.text(16384L, className, "engineSign", "outdata = " + hde.encode(outdata));  //$NON-NLS-1$ //$NON-NLS-2$
	        debug.text(16384L, className, "engineSign", "signature = " + hde.encode(signature));  //$NON-NLS-1$ //$NON-NLS-2$
	        debug.exit(16384L, className, "engineSign");  //$NON-NLS-1$
	    }

	    // Reached only after signFinal returns; nulling the field keeps a later call from removing
	    // the same key twice.
	    if (hw_key_to_delete != null){
	    	hw_key_to_delete.rm();
	    	hw_key_to_delete = null;
	    }

	    return signature;
    }

    /**
     * Single-call variant that signs the first length bytes of data in one session.sign call, with
     * no update step, sizing its output like the multi-part engineSign.
     */
    protected byte[] engineSign(Session session, byte[] data, int length)
	throws SignatureException {
	    	
        if (debug != null)
            debug.entry(16384L, className, "engineSign", data, new Integer(length));  //$NON-NLS-1$
	
        int size = 0;
        byte[] signature = null;
        byte[] outdata = new byte[modSize];
	
	    size = session.sign(data, 0, length, outdata, 0);
	
	    signature = new byte[size];
	    System.arraycopy(outdata, 0, signature, 0, size);

	    if (debug != null) {
	        debug.text(16384L, className, "engineSign", "Sign(data, len) size = " + size);  //$NON-NLS-1$ //$NON-NLS-2$
	        HexDumpEncoder hde = new HexDumpEncoder();
	        debug.text(16384L, className, "engineSign", "signature(data, len) = " + hde.encode(signature));  //$NON-NLS-1$ //$NON-NLS-2$
	        debug.exit(16384L, className, "engineSign");  //$NON-NLS-1$
	    }
	    
	    if (hw_key_to_delete != null){
	    	hw_key_to_delete.rm();
	    	hw_key_to_delete = null;
	    }

        return signature;
    }

    /**
     * Finishes a multi-part verify after reshaping the signature for the mechanism, and returns
     * verifyFinal's boolean as it is.
     */
    protected boolean engineVerify(Session sess, byte[] signature)
	throws SignatureException {

        boolean result = false;
        if (debug != null)
            debug.entry(16384L, className, "engineVerify", signature);  //$NON-NLS-1$
	
        if (debug != null) {
	        debug.text(16384L, className, "engineVerify", "signature.length = " + signature.length);  //$NON-NLS-1$ //$NON-NLS-2$
	        HexDumpEncoder hde = new HexDumpEncoder();
	        debug.text(16384L, className, "engineVerify", "signature = " + hde.encode(signature));  //$NON-NLS-1$ //$NON-NLS-2$
	    }

	    switch (mechanism) {
	    // Mechanism 18: a 40-byte signature is taken as two 20-byte values, r then s, and passed
	    // unchanged; any other length is parsed as DER by asn1ToDSA.
	    case 18:
	    {
	    	if (signature.length == 40) {	// no asn1 encode/decode required
	    		result = sess.verifyFinal(signature, 0, signature.length);
	    	} else { // we got the signature bytes are ASN1 encoded
	    		byte[] signingBytes = asn1ToDSA(signature);
	    		
	    		if (debug != null) {
	    			HexDumpEncoder hde = new HexDumpEncoder();
	    			debug.text(16384L, className, "engineVerify", "signingBytes = " + hde.encode(signingBytes));  //$NON-NLS-1$ //$NON-NLS-2$
	    		}

	    		result = sess.verifyFinal(signingBytes, 0, signingBytes.length);	  

	    		if (debug != null) {
	    			debug.text(16384L, className, "engineVerify", "signature result = " + result);  //$NON-NLS-1$ //$NON-NLS-2$
	    			HexDumpEncoder hde = new HexDumpEncoder();
	    			debug.text(16384L, className, "engineVerify", "signingBytes = " + hde.encode(signingBytes));  //$NON-NLS-1$ //$NON-NLS-2$
	    		}
	    	}
	    	break;
	    }
	    // Mechanisms 4161 and 4162 always go through asn1ToECDSA, which expects a DER SEQUENCE of
	    // two INTEGERs and throws SignatureException when parsing fails.
	    case 4161:
        case 4162:
	    {
	    	byte[] signingBytes = asn1ToECDSA(signature);
            
            result = sess.verifyFinal(signingBytes, 0, signingBytes.length);
            
            break;
        }
        // Other mechanisms hand the signature bytes to the token unchanged.
        default:
            result = sess.verifyFinal(signature, 0, signature.length);
            break;
        }
	    
        if (debug != null)
            debug.exit(16384L, className, "engineVerify");  //$NON-NLS-1$

        // The converted key is removed whether verification returned true or false, but not when
        // verifyFinal threw.
        if (hw_key_to_delete != null){
	    	hw_key_to_delete.rm();
	    	hw_key_to_delete = null;
	    }
	
	    return result;
    }

    /**
     * One-call verify over the first length bytes of data, with the same mechanism-based reshaping
     * of the signature as the multi-part engineVerify.
     */
    protected boolean engineVerify(Session sess, byte[] signature,
				   byte[] data, int length)
	throws SignatureException {
	
	    boolean result = false;
	    if (debug != null) {
	        Object parms[] = { signature, data, new Integer(length) };
	        debug.entry(16384L, className, "engineVerify", parms);  //$NON-NLS-1$
	    }
	
	    if (debug != null) {
	        debug.text(16384L, className, "engineVerify", "signature.length = " + signature.length);  //$NON-NLS-1$ //$NON-NLS-2$
	        HexDumpEncoder hde = new HexDumpEncoder();
	        debug.text(16384L, className, "engineVerify", "signature = " + hde.encode(signature));  //$NON-NLS-1$ //$NON-NLS-2$
	    }
	
	    switch (mechanism) {
	    case 18:
	    {
	    	if (signature.length == 40) {	// no asn1 encode/decode required
	    		result = sess.verify(data, 0, length,
	    				signature, 0, signature.length);
	    	} else { // we got the signature bytes are ASN1 encoded
	    		byte[] signingBytes = asn1ToDSA(signature);
	    		if (debug != null) {
	    			HexDumpEncoder hde = new HexDumpEncoder();
	    			debug.text(16384L, className, "engineVerify", "signingBytes = " + hde.encode(signingBytes));  //$NON-NLS-1$ //$NON-NLS-2$
	    		}

	    		result = sess.verify(data, 0, length,
	    				signingBytes, 0, signingBytes.length);

	    		
	    		if (debug != null) {
	    			debug.text(16384L, className, "engineVerify", "signature result = " + result);  //$NON-NLS-1$ //$NON-NLS-2$
	    			HexDumpEncoder hde = new HexDumpEncoder();
	    			debug.text(16384L, className, "engineVerify", "signingBytes = " + hde.encode(signingBytes));  //$NON-NLS-1$ //$NON-NLS-2$
	    		}
	    	}
	    	break;
	    }
	    case 4161:
        case 4162:
	    {
	    	byte[] signingBytes = asn1ToECDSA(signature);
	    	result = sess.verify(data, 0, length, signingBytes, 0, signingBytes.length);
            break;	
        }
        default:
            result = sess.verify(data, 0, length,
                                    signature, 0, signature.length);
            break;
        }
	    
        if (debug != null)
            debug.exit(16384L, className, "engineVerify");  //$NON-NLS-1$

        if (hw_key_to_delete != null){
	    		hw_key_to_delete.rm();
		    	hw_key_to_delete = null;
		    }

        return result;
    }
    
    /**
     * Passes a zero-filled buffer to verifyFinal, which ends the session's active verify
     * operation, and ignores the outcome. A PKCS11Exception, such as for a wrong length, is
     * swallowed. Unlike engineVerify, it does not remove a converted key.
     */
    protected void engineDummyVerify(Session sess, String algorithm){
		try {
			byte signature[] = null;
			
			// A name with DSA after its first character, such as SHA1withDSA (index 5), gets a
			// 40-byte buffer; other names get modSize bytes.
			if((algorithm.indexOf("DSA")) > 0){
            	signature = new byte[40];
            } else {
            	signature = new byte[modSize];
            }
            
			sess.verifyFinal(signature, 0, signature.length);
		} catch(PKCS11Exception e){
			// If (verifyFinal) signature file size is invalid,
            // pkcs11 will throw an exception but we don't care.
		}
    }
    
    // ECDSA signatures will be in ASN1 format, convert them to plain so they can be used to verify
    private byte[] asn1ToECDSA(byte[] sig) throws SignatureException {
    	
    	// Find R and S, when k is the size of the field in bytes
        // Pad R and S to k, before concatenating R and S

    	int k = 0;
         
        try {
            DerInputStream in = new DerInputStream(sig, 0, sig.length, false);
        	DerValue[] values = in.getSequence(2);
        	
        	// check number of components in the read sequence
            // and trailing data
            if ((values.length != 2) || (in.available() != 0)) {
                throw new IOException("Invalid encoding for signature");
            }
            
        	BigInteger r = values[0].getPositiveBigInteger();
        	BigInteger s = values[1].getPositiveBigInteger();
                 
        	// toByteArray adds a 0x00 sign byte when the top bit is set, e.g. 33 bytes for a
        	// 256-bit value; trimming happens before the lengths are used for k and the copy
        	// offsets.
        	byte[] br = KeyUtil.trimZeroes(r.toByteArray());
        	byte[] bs = KeyUtil.trimZeroes(s.toByteArray());
        	         
        	// On s390, an r or s longer than k makes the copy offset k minus its length negative;
        	// arraycopy then throws, and the catch below turns that into SignatureException.
        	if (isZ) {                     
        		// |r| or |s| should never be greater than the byte length of the key
        		k = (int)Math.ceil(ecKeySize / 8f);

        	} else {
        		// Elsewhere, k widens to the longer of r and s when either exceeds the key's byte
        		// length. E.g. ecKeySize 521 gives ceil(65.125) = 66, so the result is 132 bytes.
        		k = Math.max((int)Math.ceil(ecKeySize / 8f), Math.max(br.length, bs.length));
        	}
        	 
        	// For k = 32 and a 31-byte r, r lands at offsets 1..31 and byte 0 stays zero; s fills
        	// offsets 32..63 in the same way.
        	byte[] res = new byte[k << 1];
                 
        	// Copy r
            System.arraycopy(br, 0, res, k - br.length, br.length);
            
            // Copy s
            System.arraycopy(bs, 0, res, res.length - bs.length, bs.length);
         
            return res;
         
        } catch (Exception e) {
            // Every parse, count, trailing-data or copy failure surfaces as this
            // SignatureException, with the cause attached.
            throw new SignatureException("Invalid encoding for signature", e);
        }
    }

    // DSA signatures will be in ASN1 format, convert them to plain 20 byte R and S values
    private byte[] asn1ToDSA(byte[] signature)throws SignatureException {
    	
    	// Fixed 40-byte output: r is right-aligned in bytes 0..19 and s in bytes 20..39, the same
    	// raw form that the mechanism 18 branch passes through unchanged.
    	byte[] signingBytes = new byte[40];

    	// Fixed-offset parse assuming short-form DER lengths: byte 0 is the SEQUENCE tag, byte 1
    	// the total length, byte 2 the INTEGER tag, byte 3 the length of r, with r from byte 4.
    	// Then s's tag is at 4 + lenr, its length at 5 + lenr and its value from 6 + lenr.
    	if (signature.length < 4)
    		throw new SignatureException("Invalid signature length: " + signature.length);

    	// Read as a signed Java byte, so a length byte of 0x80 or more comes out negative.
    	int lenr = signature[3];
    	// Rejects lenr below -5, for which index lenr + 5 would be negative.
    	if ((lenr + 3 + 2) < 0)
    		throw new SignatureException("Decoded invalid value from signature: " + lenr);

    	// Ensures that index lenr + 5, where s's length byte sits, lies within the array.
    	if (signature.length < (lenr+3+2+1))
    		throw new SignatureException("Invalid signature length: " + signature.length);

    	// Uses the encoded lenr, before the clamping below, because s's position depends on how
    	// many bytes r really occupies.
    	int lens = signature[lenr+3+2];

		int startPosR = 4;
		int startPosS = lenr + 6;

		// An INTEGER with its top bit set carries one leading 0x00, so a 20-byte s encodes as 21.
		// Any length over 20 skips one byte and keeps 20.
		if (lens > 20){		// S value has a leading byte == 0x00 at beginning
			lens = 20;
			startPosS = lenr + 6 + 1;
		}
		// Same for r, e.g. lenr 21 gives startPosR 5 and copies bytes 5..24. The clamp comes after
		// startPosS was fixed from the encoded length.
		if (lenr > 20){		// R value has a leading byte == 0x00 at beginning
			lenr = 20;
			startPosR = 5;
		}

		if (debug != null){
			debug.text(16384L, className, "engineVerify", "signature len = " + signature[1]);
			debug.text(16384L, className, "engineVerify", "signature lenr = " + lenr);
			debug.text(16384L, className, "engineVerify", "signature lens = " + lens);
			debug.text(16384L, className, "engineVerify", "signature startPosR = " + startPosR);
			debug.text(16384L, className, "engineVerify", "signature startPosS = " + startPosS);
		}

		// extract r and s values
		try {
			// Each value is right-aligned, e.g. lenr 19 writes r into bytes 1..19 and leaves byte
			// 0 zero. Reading past the end of signature throws and becomes SignatureException.
			System.arraycopy(signature, startPosR, signingBytes, 0+20-lenr, lenr);
			System.arraycopy(signature, startPosS, signingBytes, 20+20-lens, lens);
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			throw new SignatureException("Invalid signature length.");
		}

		return signingBytes;
	}
}
