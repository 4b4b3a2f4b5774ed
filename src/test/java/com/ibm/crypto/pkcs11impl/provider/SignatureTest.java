/*
 * Checks that the IBMPKCS11Impl provider P interoperates with the JDK on signatures. Signatures P
 * makes must verify under the JDK's engines. P must in turn verify its own signatures and the
 * JDK's DER-encoded DSA and ECDSA ones. It must also reset on a repeated initVerify, refuse
 * unsuitable keys and malformed DER, and print its trace only when debugging is switched on. Keys,
 * engines and the sign and verify calls come from SignText. A null provider in its place means the
 * JDK signs or verifies; verify reports its result as the string "true" or "false".
 */
package com.ibm.crypto.pkcs11impl.provider;

import static com.ibm.crypto.pkcs11impl.provider.SignText.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.Signature;
import org.junit.jupiter.api.Test;

class SignatureTest {

    static final Provider P = new IBMPKCS11Impl();
    static final byte[] TEXT = "hello".getBytes(), OTHER = "hello!".getBytes();
    static final String[] ALGS = {"SHA1withRSA", "SHA1withDSA", "SHA1withECDSA", "NONEwithECDSA"};

    @Test
    void signsForTheJdk() throws Exception {
        for (String alg : ALGS) {
            KeyPair kp = keys(alg);
            // P signs and the JDK engine for the same algorithm verifies. The algorithm is the
            // assertion message, so a failure names the case.
            assertEquals("true", verify(jdk(alg), null, kp.getPublic(), TEXT, sign(alg, P, kp.getPrivate(), TEXT)), alg);
        }
    }

    @Test
    void verifiesOwnJdkDerAndRawSignatures() throws Exception {
        // its own RSA and DSA (raw, 40 bytes), the JDK's DER DSA and ECDSA
        String[] algs = {"SHA1withRSA", "SHA1withDSA", "SHA1withDSA", "SHA1withECDSA", "NONEwithECDSA"};
        for (int i = 0; i < algs.length; i++) {
            KeyPair kp = keys(algs[i]);
            // Only indexes 0 and 1 (RSA and DSA) are signed by P; the rest come from the JDK,
            // which is why SHA1withDSA is listed twice: once for each signer.
            byte[] sig = sign(algs[i], i < 2 ? P : null, kp.getPrivate(), TEXT);
            assertEquals("true", verify(algs[i], P, kp.getPublic(), TEXT, sig), algs[i]);
            // OTHER differs from TEXT by one trailing byte, so a wrong message must give false
            // rather than throw.
            assertEquals("false", verify(algs[i], P, kp.getPublic(), OTHER, sig), algs[i]);
        }
    }

    @Test
    void initVerifyAgainWhileVerificationPending() throws Exception {
        for (String alg : ALGS) {
            KeyPair kp = keys(alg);
            Signature s = engine(alg, P);
            s.initVerify(kp.getPublic());
            s.update(OTHER);
            // The second initVerify must drop the OTHER bytes already fed. If it did not, the
            // digest would cover "hello!hello" and verify would fail.
            s.initVerify(kp.getPublic());
            s.update(TEXT);
            assertTrue(s.verify(sign(alg, null, kp.getPrivate(), TEXT)), alg);
        }
    }

    @Test
    void refusesOtherKeysSmallRsaKeysAndMalformedSignatures() throws Exception {
        // A DH key is neither a DSA nor an EC key, so both init calls must throw
        // InvalidKeyException.
        KeyPair dh = KeyPairGenerator.getInstance("DH").generateKeyPair();
        Signature dsa = engine("SHA1withDSA", P), ec = engine("SHA1withECDSA", P);
        assertThrows(InvalidKeyException.class, () -> dsa.initSign(dh.getPrivate()));
        assertThrows(InvalidKeyException.class, () -> dsa.initVerify(dh.getPublic()));
        PrivateKey small = new java.security.interfaces.RSAPrivateKey() { // 256 bits: the JDK makes none
            public BigInteger getModulus() { return BigInteger.TWO.pow(255); }
            public BigInteger getPrivateExponent() { return BigInteger.TEN; }
            public String getAlgorithm() { return "RSA"; }
            public String getFormat() { return null; }
            public byte[] getEncoded() { return null; }
        };
        assertThrows(InvalidKeyException.class, () -> engine("SHA1withRSA", P).initSign(small));
        dsa.initVerify(keys("SHA1withDSA").getPublic());
        // The DER header 30 2c promises 44 content bytes, but only three follow, so verify must
        // throw SignatureException rather than return false.
        assertThrows(SignatureException.class, () -> dsa.verify(new byte[] {0x30, 0x2c, 2, 0x14, 1}));
        ec.initVerify(keys("SHA1withECDSA").getPublic());
        // The INTEGER declares one content byte and none follows.
        assertThrows(SignatureException.class, () -> ec.verify(new byte[] {0x30, 3, 2, 1}));
    }

    @Test
    void traceOnlyWhenSwitchedOn() throws Exception {
        assertTrue(runExample("-Djava.security.debug=pkcs11impl").contains("Signature.engineSign: exit"));
        // Without the debug option stderr must stay empty, so the example itself writes nothing
        // there.
        assertEquals("", runExample("-Dx=y"));
    }

    /** The example's System.err in a JVM of its own with the option. */
    static String runExample(String option) throws Exception {
        // Uses the running JVM's java binary and class path, so the child process finds SignText
        // and the provider. readAllBytes returns only once the child closes stderr.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", option, "-cp",
                System.getProperty("java.class.path"), SignText.class.getName(), "SHA1withDSA", "hi").start();
        return new String(p.getErrorStream().readAllBytes());
    }

    @Test
    void derDsaSignatureWithLeadingZeroInROrS() throws Exception {
        // DER puts a zero byte before an r or s with its top bit set (length 21)
        KeyPair kp = keys("SHA1withDSA");
        // The loop repeats until at least one signature had a 21-byte r and one had a 21-byte s,
        // not necessarily the same signature. The layout is 30 len 02 lenr r 02 lens s, so lens
        // sits at 3 + lenr + 2. For example, lenr 21 puts it at index 26.
        for (boolean r = false, s = false; !r || !s; ) {
            byte[] sig = sign("SHA1withDSA", null, kp.getPrivate(), TEXT);
            r |= sig[3] == 21;
            s |= sig[sig[3] + 5] == 21;
            assertEquals("true", verify("SHA1withDSA", P, kp.getPublic(), TEXT, sig));
        }
    }

    @Test
    void derEcdsaSignatureWithShortRAndS() throws Exception {
        // on P-521 r and s fill 66 bytes only half the time: both are padded to the field size
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(521);
        KeyPair kp = g.generateKeyPair();
        for (boolean both = false; !both; ) {
            byte[] sig = sign("SHA1withECDSA", null, kp.getPrivate(), TEXT); // 30 81 len 02 lenr r 02 lens s
            // With the two-byte length 81 len, lenr is at index 4 and lens at lenr + 6. The loop
            // ends only when a single signature has both values shorter than 66 bytes.
            both = sig[4] < 66 && sig[sig[4] + 6] < 66;
            assertEquals("true", verify("SHA1withECDSA", P, kp.getPublic(), TEXT, sig));
        }
    }
}
