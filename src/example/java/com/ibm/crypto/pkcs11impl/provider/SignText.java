package com.ibm.crypto.pkcs11impl.provider;

import java.security.*;
import java.security.Signature;
import java.util.*;

/**
 * Signs a text through the provider with a fresh JDK key; prints the signature in hex, whether the
 * provider and the JDK accept it, and whether the provider does for a changed text.
 * Arguments: SHA1withRSA, SHA1withDSA, SHA1withECDSA or NONEwithECDSA, then the text.
 */
public class SignText {

    /**
     * Args: the algorithm name, then the words of the text. The provider and the JDK each sign or
     * verify with the same fresh key pair.
     */
    public static void main(String[] args) throws Exception {
        // The words are joined with single spaces, so one argument alone gives an empty text.
        String alg = args[0], text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        Provider p = new IBMPKCS11Impl();
        KeyPair keys = keys(alg);
        PublicKey pub = keys.getPublic();
        byte[] sig = sign(alg, p, keys.getPrivate(), text.getBytes());
        // Every check uses the same default-charset bytes as the signing. The last check appends
        // "!" and is expected to print false.
        System.out.printf("signature: %s%nprovider accepts it: %s%nJDK accepts it: %s%nprovider accepts it for a changed text: %s%n",
                HexFormat.of().formatHex(sig), verify(alg, p, pub, text.getBytes(), sig),
                verify(jdk(alg), null, pub, text.getBytes(), sig), verify(alg, p, pub, (text + "!").getBytes(), sig));
    }

    /** A fresh JDK key pair for the algorithm (DSA 1024-bit). */
    static KeyPair keys(String alg) throws GeneralSecurityException {
        // For example, "SHA1withRSA" gives "RSA" and "SHA1withDSA" gives "DSA". Both ECDSA names
        // give "EC", because their last three letters would read "DSA".
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg.endsWith("ECDSA") ? "EC" : alg.substring(alg.length() - 3));
        // Only DSA gets a set size. RSA and EC keep the JDK's default sizes.
        if (alg.endsWith("withDSA"))
            g.initialize(1024);
        return g.generateKeyPair();
    }

    /** The JDK's name for the algorithm with the token's plain r||s signatures. */
    static String jdk(String alg) {
        // For example, "SHA1withDSA" becomes "SHA1withDSAinP1363Format". Both ECDSA names end in
        // "DSA" too, while "SHA1withRSA" stays as it is.
        return alg.endsWith("DSA") ? alg + "inP1363Format" : alg;
    }

    /** Of the provider p, or the JDK's for null. */
    static Signature engine(String alg, Provider p) throws GeneralSecurityException {
        return p == null ? Signature.getInstance(alg) : Signature.getInstance(alg, p);
    }

    static byte[] sign(String alg, Provider p, PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = engine(alg, p);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** "true", "false", or "no, " and the refusal. */
    static String verify(String alg, Provider p, PublicKey key, byte[] data, byte[] sig) {
        try {
            Signature s = engine(alg, p);
            s.initVerify(key);
            s.update(data);
            return "" + s.verify(sig);
        } catch (GeneralSecurityException e) {
            return "no, " + e;
        }
    }
}
