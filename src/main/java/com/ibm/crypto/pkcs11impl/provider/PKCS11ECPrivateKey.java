package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

/** An EC private key on the token. */
final class PKCS11ECPrivateKey extends PKCS11Key implements PKCS11PrivateKey {

    PKCS11ECPrivateKey(PKCS11Object object) {
        // Holds no curve. Unlike the public key, it is not an ECPrivateKey.
        super(object, "EC");
    }
}
