package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

/** A DSA private key on the token. */
final class DSAPrivateKey extends PKCS11Key implements PKCS11PrivateKey {

    DSAPrivateKey(PKCS11Object object) {
        // Only the token object is held. No DSA parameters or values are kept.
        super(object, "DSA");
    }
}
