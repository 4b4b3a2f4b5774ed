package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

/** A DSA public key on the token. */
final class DSAPublicKey extends PKCS11Key implements PKCS11PublicKey {

    DSAPublicKey(PKCS11Object object) {
        // Only the token object is held. No DSA parameters or values are kept.
        super(object, "DSA");
    }
}
