/*
 * Runs each operation with the JDK's Signature in this process, not on a token. Only four
 * mechanisms are known; any other gives CKR_MECHANISM_INVALID.
 */
package com.ibm.pkcs11;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/**
 * Stand-in for a session on a PKCS#11 token: signs and verifies with the JDK, DSA and ECDSA as
 * plain r||s. One operation at a time, ended by the final call whatever its result. A signature
 * that does not match verifies false; one of the wrong length throws.
 */
public class PKCS11Session {

    private Signature op; // the active operation, or null
    private int length; // of a signature with its key

    /**
     * The mechanism parameter is ignored here. The four mechanisms handled take no parameter in
     * PKCS#11.
     */
    public void signInit(int mechanism, Object parameter, PKCS11Object key) {
        init(mechanism, key, true);
    }

    public void verifyInit(int mechanism, Object parameter, PKCS11Object key) {
        init(mechanism, key, false);
    }

    private void init(int mechanism, PKCS11Object object, boolean sign) {
        if (op != null)
            throw new PKCS11Exception("CKR_OPERATION_ACTIVE");
        Key key = object.key();
        try {
            Signature s = Signature.getInstance(switch (mechanism) {
                case 0x6 -> "SHA1withRSA";
                case 0x12 -> "SHA1withDSAinP1363Format";
                case 0x1041 -> "NONEwithECDSAinP1363Format";
                case 0x1042 -> "SHA1withECDSAinP1363Format";
                default -> throw new PKCS11Exception("CKR_MECHANISM_INVALID");
            });
            if (sign)
                s.initSign((PrivateKey) key);
            else
                s.initVerify((PublicKey) key);
            op = s;
        } catch (GeneralSecurityException e) {
            throw failed(e);
        }
        length = key instanceof RSAKey r ? (r.getModulus().bitLength() + 7) / 8
                : ((key instanceof DSAKey d ? d.getParams().getQ() : ((ECKey) key).getParams().getOrder())
                        .bitLength() + 7) / 8 * 2;
    }

    public void signUpdate(byte[] data, int off, int len) {
        update(data, off, len);
    }

    public void verifyUpdate(byte[] data, int off, int len) {
        update(data, off, len);
    }

    /** The final call checks the kind of operation (the JDK's Signature does). */
    private void update(byte[] data, int off, int len) {
        try {
            active().update(data, off, len);
        } catch (SignatureException e) {
            throw failed(e);
        }
    }

    public int signFinal(byte[] out, int off) {
        Signature s = end();
        try {
            return s.sign(out, off, out.length - off);
        } catch (SignatureException e) {
            throw failed(e);
        }
    }

    public boolean verifyFinal(byte[] sig, int off, int len) {
        Signature s = end();
        if (len != length)
            throw new PKCS11Exception("CKR_SIGNATURE_LEN_RANGE");
        try {
            return s.verify(sig, off, len);
        } catch (SignatureException e) {
            throw failed(e);
        }
    }

    public int sign(byte[] data, int off, int len, byte[] out, int outOff) {
        signUpdate(data, off, len);
        return signFinal(out, outOff);
    }

    public boolean verify(byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen) {
        verifyUpdate(data, off, len);
        return verifyFinal(sig, sigOff, sigLen);
    }

    private Signature end() {
        Signature s = active();
        op = null;
        return s;
    }

    private Signature active() {
        if (op == null)
            throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
        return op;
    }

    private static PKCS11Exception failed(GeneralSecurityException e) {
        return new PKCS11Exception("CKR_FUNCTION_FAILED: " + e);
    }
}
