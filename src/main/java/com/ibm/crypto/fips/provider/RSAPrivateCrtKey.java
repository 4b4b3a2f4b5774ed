/*
 * Turns the eight numbers of an RSA CRT key into its PKCS#8 encoding through the JDK's RSA
 * KeyFactory, and keeps only those bytes.
 */
package com.ibm.crypto.fips.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * An RSA private key in CRT form, encoded by the JDK's KeyFactory.
 */
public final class RSAPrivateCrtKey {

    private final byte[] encoded;

    public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent,
            BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP,
            BigInteger primeExponentQ, BigInteger crtCoefficient) throws KeyException {
        try {
            // RSAPrivateCrtKeySpec takes the public exponent before the private one, the reverse
            // of this constructor's order.
            encoded = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(modulus,
                    publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ,
                    crtCoefficient)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new KeyException(e);
        }
    }

    /** The key in PKCS#8 */
    public byte[] getEncoded() {
        // Returns a copy, so callers cannot alter the stored encoding.
        return encoded.clone();
    }
}
