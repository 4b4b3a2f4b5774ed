/*
 * Exposes an RSA private key that lives behind native key handles as a standard RSA CRT private
 * key, reading each component from the native side only when it is first asked for. Each component
 * getter fetches the key's private blob through the handle, extracts one value from that blob and
 * caches it as a positive BigInteger. getEncoded combines all eight cached components into an
 * encoded key. Java serialization of the key is refused.
 */
package com.ibm.security.capi;

import java.io.NotSerializableException;
import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;

public class RSAPrivateKey extends Key implements PrivateKey, RSAPrivateCrtKey {

  private static final long serialVersionUID = 5336117729775923087L;

  /**
   * Holds whichever blob was fetched most recently; every getter fetches a new blob from the
   * handle rather than reusing this one.
   */
  private byte[] privateKeyBlob = null;
  private byte[] encoding = null;
  /**
   * Each component stays null until its getter first succeeds, so a failed fetch leaves it null
   * and the next call tries again.
   */
  private BigInteger modulus = null;
  private BigInteger privateExponent = null;
  private BigInteger publicExponent = null;
  private BigInteger primeP = null;
  private BigInteger primeQ = null;
  private BigInteger primeExponentP = null;
  private BigInteger primeExponentQ = null;
  private BigInteger crtCoefficient = null;

  /**
   * The handles and key length go to the superclass, and no key material is read here, so building
   * the key never touches the blob.
   */
  RSAPrivateKey(long hCryptProv, long hCryptKey, int keyLength) {
    super(hCryptProv, hCryptKey, keyLength);
  }

  @Override
  public String getAlgorithm() {
    return ("RSA");
  }

  @Override
  public String toString() {
    return ( "RSAPrivateKey [size=" + keyLength + " bits, type=" + 
              getKeyType(hCryptKey) + ", container=" + 
              getContainerName(hCryptProv) + "]" );
  }

  /**
   * Throwing from this hook makes any ObjectOutputStream write of this key fail, so no handles or
   * components reach a stream.
   */
  private void writeObject(java.io.ObjectOutputStream out)
      throws java.io.IOException {
    throw new NotSerializableException();
  }

  /*
   * Returns the modulus
   */
  public BigInteger getModulus() {
    // The native KeyException is rethrown as an unchecked ProviderException, because the
    // RSAPrivateCrtKey getter signatures cannot declare checked exceptions.
    try {
      if ( modulus == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte 0xFF
        // gives 255 rather than -1. The same holds for every component below.
        modulus = new BigInteger(1, getNativeModulus(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return modulus;
  }

  /*
   * Returns the privateExponent
   */
  public BigInteger getPrivateExponent() {
    try {
      if ( privateExponent == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        privateExponent =
            new BigInteger(1, getNativePrivateExponent(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return privateExponent;
  }

  /*
   * Returns the publicExponent
   */
  public BigInteger getPublicExponent() {
    try {
      if ( publicExponent == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        publicExponent =
            new BigInteger(1, getNativePublicExponent(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return publicExponent;
  }

  /*
   * Returns the primeP
   */
  public BigInteger getPrimeP() {
    try {
      if ( primeP == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        primeP = new BigInteger(1, getNativePrimeP(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return primeP;
  }

  /*
   * Returns the primeQ
   */
  public BigInteger getPrimeQ() {
    try {
      if ( primeQ == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        primeQ = new BigInteger(1, getNativePrimeQ(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return primeQ;
  }

  /*
   * Returns the primeExponentP
   */
  public BigInteger getPrimeExponentP() {
    // The P and Q exponents and the CRT coefficient are cached separately, so asking for one of
    // them fetches the blob only for that value.
    try {
      if ( primeExponentP == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        primeExponentP = new BigInteger(1,
            getNativePrimeExponentP(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return primeExponentP;
  }

  /*
   * Returns the primeExponentQ
   */
  public BigInteger getPrimeExponentQ() {
    try {
      if ( primeExponentQ == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        primeExponentQ = new BigInteger(1,
            getNativePrimeExponentQ(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return primeExponentQ;
  }

  /*
   * Returns the crtCoefficient
   */
  public BigInteger getCrtCoefficient() {
    try {
      if ( crtCoefficient == null ) {
        privateKeyBlob = getNativePrivateKeyBlob(hCryptKey);
        crtCoefficient = new BigInteger(1,
            getNativeCrtCoefficient(privateKeyBlob));
      }
    } catch (KeyException ke) {
      throw new ProviderException(ke);
    }
    return crtCoefficient;
  }

  /*
   * Get encoded key
   * @return encoded key
   */
  public byte[] getEncoded() {

    // create an encoding
    if ( encoding == null ) {
      try {
        // Calling all eight getters may fetch the native blob up to eight times on first use. A
        // failure in any getter surfaces as a ProviderException, which this catch does not handle.
        encoding = (new com.ibm.crypto.fips.provider
            .RSAPrivateCrtKey(getModulus(), getPrivateExponent(),
                    getPublicExponent(), getPrimeP(), getPrimeQ(),
                    getPrimeExponentP(), getPrimeExponentQ(),
                    getCrtCoefficient())).getEncoded();
      } catch ( KeyException ke ) {
        // no encoding
      }
    }
    // This returns the cached array itself, not a copy, or null when building the encoding failed.
    // A later call tries again.
    return encoding;
  }

  /**
   * The blob comes from the key handle, and each extractor below reads one component's bytes out
   * of that blob.
   */
  private native byte[] getNativePrivateKeyBlob(long keyHandle)
      throws KeyException;
  private native byte[] getNativeModulus(byte[] blob) throws KeyException;
  private native byte[] getNativePrivateExponent(byte[] blob)
      throws KeyException;
  private native byte[] getNativePublicExponent(byte[] blob)
      throws KeyException;
  private native byte[] getNativePrimeP(byte[] blob) throws KeyException;
  private native byte[] getNativePrimeQ(byte[] blob) throws KeyException;
  private native byte[] getNativePrimeExponentP(byte[] blob)
      throws KeyException;
  private native byte[] getNativePrimeExponentQ(byte[] blob)
      throws KeyException;
  private native byte[] getNativeCrtCoefficient(byte[] blob)
      throws KeyException;
}
