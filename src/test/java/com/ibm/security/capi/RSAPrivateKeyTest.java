/*
 * Checks the CryptoAPI RSAPrivateKey against a JDK key imported into a named key container through
 * KeyContainers.put. Each key component must match the source key, getEncoded must give PKCS#8 the
 * JDK reads, and toString must show size, type and container. The key must refuse serialization,
 * and a bad key handle must show up as a ProviderException.
 */
package com.ibm.security.capi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import org.junit.jupiter.api.Test;

class RSAPrivateKeyTest {

  /** The JDK key last put into a container */
  private RSAPrivateCrtKey jdk;

  /**
   * Sets the jdk field as a side effect, so each assertion against jdk must come after this call.
   * The handles are {hCryptProv, hCryptKey}.
   */
  private RSAPrivateKey capiKey(String container, int bits) throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(bits);
    jdk = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
    long[] h = KeyContainers.put(container, jdk);
    return new RSAPrivateKey(h[0], h[1], bits);
  }

  @Test
  void valuesAreThoseOfTheKeyInTheContainer() throws Exception {
    for (int bits : new int[] {1024, 2048}) {
      RSAPrivateKey key = capiKey("values", bits);
      assertEquals(jdk.getModulus(), key.getModulus());
      assertEquals(jdk.getPrivateExponent(), key.getPrivateExponent());
      assertEquals(jdk.getPublicExponent(), key.getPublicExponent());
      assertEquals(jdk.getPrimeP(), key.getPrimeP());
      assertEquals(jdk.getPrimeQ(), key.getPrimeQ());
      assertEquals(jdk.getPrimeExponentP(), key.getPrimeExponentP());
      assertEquals(jdk.getPrimeExponentQ(), key.getPrimeExponentQ());
      assertEquals(jdk.getCrtCoefficient(), key.getCrtCoefficient());
      assertEquals("RSA", key.getAlgorithm());
    }
  }

  @Test
  void encodingIsPkcs8TheJdkReads() throws Exception {
    byte[] encoded = capiKey("encoded", 1024).getEncoded();
    assertEquals(jdk, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
  }

  @Test
  void toStringGivesSizeTypeAndContainer() throws Exception {
    // The type 41984 is 0xa400, the algorithm id that KeyContainers writes into the imported blob.
    assertEquals("RSAPrivateKey [size=1024 bits, type=41984, container=My Keys]",
        capiKey("My Keys", 1024).toString());
  }

  @Test
  void serializationIsRefused() throws Exception {
    RSAPrivateKey key = capiKey("serial", 1024);
    ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
    // Writing the key must throw NotSerializableException.
    assertThrows(NotSerializableException.class, () -> out.writeObject(key));
  }

  @Test
  void handleThatNamesNoKeyGivesProviderException() throws Exception {
    long hProv = capiKey("bad", 1024).hCryptProv;
    // The provider handle is real, but 12345 names no key. getModulus must therefore fail with the
    // unchecked ProviderException wrapping a KeyException.
    RSAPrivateKey key = new RSAPrivateKey(hProv, 12345, 1024);
    Throwable e = assertThrows(ProviderException.class, key::getModulus);
    assertInstanceOf(KeyException.class, e.getCause());
  }
}
