package com.ibm.pkcs11;

import java.security.Key;

/** Stand-in for a key object on a PKCS#11 token: the key, kept in this process. */
public final class PKCS11Object {

    private Key key;

    public PKCS11Object(Key key) {
        this.key = key;
    }

    /** Deletes the object from the token. */
    public void destroy() {
        key = null;
    }

    Key key() {
        if (key == null)
            throw new PKCS11Exception("CKR_OBJECT_HANDLE_INVALID");
        return key;
    }
}
