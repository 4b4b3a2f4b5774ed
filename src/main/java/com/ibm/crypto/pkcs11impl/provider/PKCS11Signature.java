/*
 * Adapts this package's token Signature to SignatureSpi, each instance with its own Session. For
 * mechanism 4161 (0x1041, named CKM_ECDSA in IBMPKCS11Impl), updates are buffered and the whole
 * data goes to the token in one sign or verify call. Other mechanisms stream each update to the
 * session. The verifying flag tracks an initVerify that no verify has ended yet.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A Signature service of the provider: a Signature over a session of its own. For CKM_ECDSA
 * (single-part) the data is kept and signed or verified in one call.
 */
final class PKCS11Signature extends SignatureSpi {

    private final Session session = new Session();
    private final Signature signature;
    private final String algorithm;
    private final ByteArrayOutputStream data; // CKM_ECDSA only
    private boolean verifying; // a verification is pending on the session

    PKCS11Signature(Provider provider, String algorithm, int mechanism) throws GeneralSecurityException {
        // Signature here is this package's class, not java.security.Signature.
        signature = new Signature(mechanism, provider);
        this.algorithm = algorithm;
        data = mechanism == 4161 ? new ByteArrayOutputStream() : null;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Drops any bytes buffered by an earlier unfinished operation.
        taken();
        signature.engineInitSign(session, key);
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        taken();
        // When an earlier initVerify was never followed by verify, engineDummyVerify runs on the
        // session before the new init.
        if (verifying)
            signature.engineDummyVerify(session, algorithm);
        signature.engineInitVerify(session, key);
        verifying = true;
    }

    protected void engineUpdate(byte b) {
        engineUpdate(new byte[] {b}, 0, 1);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        if (data != null)
            data.write(b, off, len);
        else
            signature.engineUpdate(session, b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        byte[] d = taken();
        // For example, updates of 2 and then 3 bytes give one 5-byte array that is signed in a
        // single call.
        return d == null ? signature.engineSign(session) : signature.engineSign(session, d, d.length);
    }

    protected boolean engineVerify(byte[] sig) throws SignatureException {
        byte[] d = taken();
        boolean ok = d == null ? signature.engineVerify(session, sig) : signature.engineVerify(session, sig, d, d.length);
        // Cleared only when verify returns; if it throws, the next initVerify still runs the dummy
        // verification.
        verifying = false;
        return ok;
    }

    /** Takes the data kept for CKM_ECDSA (null for the others). */
    private byte[] taken() {
        if (data == null)
            return null;
        byte[] d = data.toByteArray();
        data.reset();
        return d;
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException();
    }

    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException();
    }
}
