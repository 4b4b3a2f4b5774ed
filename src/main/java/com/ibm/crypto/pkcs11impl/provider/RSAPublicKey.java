package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Object;

/** An RSA public key on the token. */
final class RSAPublicKey extends PKCS11Key implements PKCS11PublicKey {

    RSAPublicKey(PKCS11Object object) {
        // Only the token object is held. No modulus or exponent is kept.
        super(object, "RSA");
    }
}
