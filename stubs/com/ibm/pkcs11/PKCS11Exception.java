package com.ibm.pkcs11;

/** Stand-in for the error of a PKCS#11 token call: its message names the CKR_ code. */
public class PKCS11Exception extends RuntimeException {

    public PKCS11Exception(String message) {
        super(message);
    }
}
