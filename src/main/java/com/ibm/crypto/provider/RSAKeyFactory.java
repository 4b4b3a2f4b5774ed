package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/** RSA key checks. */
public final class RSAKeyFactory {

    /** Refuses a modulus outside min..max bits. */
    public static void checkKeyLengths(int bits, BigInteger exponent, int min, int max) throws InvalidKeyException {
        // Both bounds are inclusive. For example, min 1024 and max 4096 accept both 1024 and 4096.
        if (bits < min || bits > max)
            throw new InvalidKeyException("RSA key of " + bits + " bits, not " + min + " to " + max);
    }
}
