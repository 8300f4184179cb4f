/*
 * Provides an MD5 helper that encodes the text as UTF-8 and renders the 16-byte digest as hex.
 */
package com.valrolia.story.helpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Secure {
  /**
   * MD5 of the text as 32 lowercase hex characters.
   */
  public static String md5(String plain) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    StringBuilder hexBuilder = new StringBuilder();
    for (byte b : digest.digest(plain.getBytes(StandardCharsets.UTF_8))) {
      // Formatter adds 256 to negative bytes and %02x keeps leading zeros, so -1 prints as ff and
      // 5 as 05, giving 32 characters.
      hexBuilder.append(String.format("%02x", b));
    }
    return hexBuilder.toString();
  }
}
