package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

/** A key held on the token as a PKCS11Object, so it has no encoding. */
abstract class PKCS11Key implements java.security.Key {

    private final PKCS11Object object;
    private final String algorithm;

    /**
     * Both values are fixed at construction. One token object per wrapper.
     */
    PKCS11Key(PKCS11Object object, String algorithm) {
        this.object = object;
        this.algorithm = algorithm;
    }

    PKCS11Object getObject() {
        return object;
    }

    /** Deletes the key from the token. */
    void rm() {
        // The wrapper keeps its reference to the object after this call.
        object.destroy();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        // A null format and a null encoding both say the key cannot be exported.
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
