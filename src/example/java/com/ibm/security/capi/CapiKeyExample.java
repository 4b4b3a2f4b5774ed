package com.ibm.security.capi;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

/**
 * Puts a fresh JDK RSA key into a CryptoAPI key container, reads it back as an RSAPrivateKey and
 * tells whether its values match. Arguments: key size in bits, container name.
 */
public class CapiKeyExample {

  public static void main(String[] args) throws Exception {
    int bits = Integer.parseInt(args[0]);
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(bits);
    RSAPrivateCrtKey jdk = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
    // h[0] and h[1] are passed on as the two handles. bits is the size the key was generated with.
    long[] h = KeyContainers.put(args[1], jdk);
    RSAPrivateKey key = new RSAPrivateKey(h[0], h[1], bits);
    System.out.println(key);
    for (String part : ("Modulus PrivateExponent PublicExponent PrimeP PrimeQ PrimeExponentP"
        + " PrimeExponentQ CrtCoefficient").split(" ")) {
      // The getters are looked up on the JDK interface, so invoke fails with
      // IllegalArgumentException unless key implements RSAPrivateCrtKey.
      var get = RSAPrivateCrtKey.class.getMethod("get" + part);
      System.out.println(part + " matches: " + get.invoke(key).equals(get.invoke(jdk)));
    }
    System.out.println("getEncoded matches: " + Arrays.equals(key.getEncoded(), jdk.getEncoded()));
  }
}
