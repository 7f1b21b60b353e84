/*
 * Wraps streams for AES in CBC mode with PKCS5 padding, putting a per-stream IV in front of the
 * cipher text so that a reader needs only the key. The output side writes the IV and then
 * encrypts. The input side reads the same 16 bytes back before decrypting, so the two methods must
 * be used as a pair.
 */
package com.google.android.location.os;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES/CBC/PKCS5Padding streams, the way PersistentState encrypts: a random 16-byte IV is written
 * in the clear ahead of the cipher text. The returned streams must be closed to complete the data.
 */
public class CipherStreams {

  private static final int AES_BLOCK_SIZE = 16;
  private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

  private CipherStreams() {
  }

  /** Reads the IV from the stream and returns a buffered stream of the decrypted rest. */
  public static InputStream newBufferedCipherInputStream(InputStream in, SecretKey key)
      throws IOException {
    byte[] ivBytes = new byte[AES_BLOCK_SIZE];
    // readFully throws EOFException if the stream holds fewer than 16 bytes.
    new DataInputStream(in).readFully(ivBytes);
    Cipher cipher;
    try {
      cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
    } catch (GeneralSecurityException ex) {
      // Cipher setup errors, such as a wrong key size, become IOException, so callers handle one
      // checked type.
      throw new IOException(ex);
    }
    return new BufferedInputStream(new CipherInputStream(in, cipher));
  }

  /** Writes a fresh random IV to the stream and returns a buffered encrypting stream over it. */
  public static OutputStream newBufferedCipherOutputStream(OutputStream out, SecretKey key)
      throws IOException {
    byte[] ivBytes = new byte[AES_BLOCK_SIZE];
    // A fresh IV per stream makes equal plaintexts encrypt differently under the same key.
    new SecureRandom().nextBytes(ivBytes);
    Cipher cipher;
    try {
      cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
    } catch (GeneralSecurityException ex) {
      throw new IOException(ex);
    }
    // Written to the raw stream before wrapping, so the IV itself is not encrypted.
    out.write(ivBytes);
    return new BufferedOutputStream(new CipherOutputStream(out, cipher));
  }
}
