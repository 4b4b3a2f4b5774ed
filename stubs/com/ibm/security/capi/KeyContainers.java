package com.ibm.security.capi;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Stands for Windows' key store: puts a JDK RSA key into a named key container of the CryptoAPI
 * stand-in (stubs/capi/cryptoapi.c) and gives its handles.
 */
public final class KeyContainers {

  static {
    System.loadLibrary("capi");
  }

  /** Puts the key into the container; gives {hCryptProv, hCryptKey} */
  public static long[] put(String container, RSAPrivateCrtKey key) {
    int bits = key.getModulus().bitLength();
    ByteBuffer b = ByteBuffer.allocate(20 + bits * 9 / 16).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 7).put((byte) 2).putShort((short) 0).putInt(0xa400); // PRIVATEKEYBLOB, CALG_RSA_KEYX
    b.put("RSA2".getBytes()).putInt(bits).putInt(key.getPublicExponent().intValue());
    BigInteger[] parts = {key.getModulus(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
      key.getPrimeExponentQ(), key.getCrtCoefficient(), key.getPrivateExponent()};
    for (int i = 0; i < parts.length; i++) {
      byte[] be = parts[i].toByteArray();
      for (int j = 0; j < (i == 0 || i == 6 ? bits / 8 : bits / 16); j++)
        b.put(j < be.length ? be[be.length - 1 - j] : 0);
    }
    return importKey(container, b.array());
  }

  /** Imports a PRIVATEKEYBLOB into a new container, as CryptImportKey would */
  private static native long[] importKey(String container, byte[] blob);
}
