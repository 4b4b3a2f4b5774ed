/*
 * Turns a JDK RSA, DSA or EC key into this package's token key class by testing its interface,
 * each wrapping a PKCS11Object built from the key. The factory offers translation only: generating
 * keys from specs and getting specs throw UnsupportedOperationException.
 */
package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.KeySpec;

/** KeyFactory EC, RSA and DSA of the provider: translateKey imports a JDK key into the token. */
final class PKCS11ECKeyFactory extends KeyFactorySpi {

    /**
     * The provider is not kept.
     */
    PKCS11ECKeyFactory(Provider provider) {
    }

    /**
     * Each private-key branch returns a PKCS11PrivateKey, so the cast holds for RSA, DSA and EC
     * private keys.
     */
    PrivateKey implTranslatePrivateKey(PrivateKey key) throws InvalidKeyException {
        return (PrivateKey) engineTranslateKey(key);
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        PKCS11Object o = new PKCS11Object(key);
        // Only a CRT key supplies a public exponent; a plain RSAPrivateKey gets null there, while
        // the modulus is always taken.
        if (key instanceof java.security.interfaces.RSAPrivateKey k)
            return new RSAPrivateKey(o, k.getModulus(), k instanceof RSAPrivateCrtKey c ? c.getPublicExponent() : null);
        if (key instanceof java.security.interfaces.RSAPublicKey)
            return new RSAPublicKey(o);
        if (key instanceof java.security.interfaces.DSAPrivateKey)
            return new DSAPrivateKey(o);
        if (key instanceof java.security.interfaces.DSAPublicKey)
            return new DSAPublicKey(o);
        if (key instanceof ECPrivateKey)
            return new PKCS11ECPrivateKey(o);
        // The JDK key is kept so that the token key can answer getParams and getW.
        if (key instanceof ECPublicKey k)
            return new PKCS11ECPublicKey(o, k);
        throw new InvalidKeyException("Not an RSA, DSA or EC key: " + key);
    }

    protected PublicKey engineGeneratePublic(KeySpec spec) {
        throw new UnsupportedOperationException();
    }

    protected PrivateKey engineGeneratePrivate(KeySpec spec) {
        throw new UnsupportedOperationException();
    }

    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) {
        throw new UnsupportedOperationException();
    }
}
