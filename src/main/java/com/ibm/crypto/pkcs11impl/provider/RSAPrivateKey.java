package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import java.math.BigInteger;

/** An RSA private key on the token, with its modulus and public exponent (null when not known). */
final class RSAPrivateKey extends PKCS11Key implements PKCS11PrivateKey {

    private final BigInteger modulus;
    private final BigInteger publicExponent;

    RSAPrivateKey(PKCS11Object object, BigInteger modulus, BigInteger publicExponent) {
        super(object, "RSA");
        this.modulus = modulus;
        // publicExponent is null for a key translated from a non-CRT JDK key. Callers must allow
        // for that.
        this.publicExponent = publicExponent;
    }

    BigInteger getModulus() {
        return modulus;
    }

    BigInteger getPublicExponent() {
        return publicExponent;
    }
}
