package com.ibm.crypto.pkcs11impl.provider;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/** The provider: KeyFactory RSA, DSA and EC and four Signatures on the PKCS#11 token. */
public final class IBMPKCS11Impl extends Provider {

    public IBMPKCS11Impl() {
        super("IBMPKCS11Impl", "1.0", "PKCS#11 signatures");
        // All three key factories are the same class. Mechanism 0 marks a KeyFactory service.
        for (String alg : new String[] {"RSA", "DSA", "EC"})
            add("KeyFactory", alg, 0);
        add("Signature", "SHA1withRSA", 0x6); // CKM_SHA1_RSA_PKCS
        add("Signature", "SHA1withDSA", 0x12); // CKM_DSA_SHA1
        add("Signature", "SHA1withECDSA", 0x1042); // CKM_ECDSA_SHA1
        add("Signature", "NONEwithECDSA", 0x1041); // CKM_ECDSA
    }

    /** Adds a service whose engine has this provider and the mechanism (0: a KeyFactory). */
    private void add(String type, String alg, int mechanism) {
        // Captured here because inside the anonymous Service, this would be the Service.
        Provider p = this;
        String cls = (mechanism == 0 ? PKCS11ECKeyFactory.class : PKCS11Signature.class).getName();
        // newInstance is overridden so each engine gets the algorithm and mechanism. cls only
        // names the class.
        putService(new Service(p, type, alg, cls, null, null) {
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                try {
                    return mechanism == 0 ? new PKCS11ECKeyFactory(p) : new PKCS11Signature(p, alg, mechanism);
                } catch (GeneralSecurityException e) {
                    // A failure to build the engine reaches the caller of getInstance as
                    // NoSuchAlgorithmException.
                    throw new NoSuchAlgorithmException(e);
                }
            }
        });
    }
}
