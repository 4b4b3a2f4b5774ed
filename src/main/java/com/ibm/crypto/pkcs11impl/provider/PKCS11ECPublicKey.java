package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/** An EC public key on the token, with the curve and point of the JDK key it came from. */
final class PKCS11ECPublicKey extends PKCS11Key implements PKCS11PublicKey, ECPublicKey {

    private final ECPublicKey key;

    PKCS11ECPublicKey(PKCS11Object object, ECPublicKey key) {
        super(object, "EC");
        // The token object holds the key material. The JDK key only answers for the curve and
        // point.
        this.key = key;
    }

    public ECParameterSpec getParams() {
        // Always the values of the JDK key given at construction.
        return key.getParams();
    }

    public ECPoint getW() {
        return key.getW();
    }
}
