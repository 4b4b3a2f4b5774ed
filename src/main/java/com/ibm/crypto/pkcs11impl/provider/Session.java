package com.ibm.crypto.pkcs11impl.provider;

import com.ibm.pkcs11.PKCS11Session;

/** A session on the token: each call is the token session's. */
final class Session extends PKCS11Session {
}
