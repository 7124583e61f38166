/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, and passes ciphertext
 * around as Base64 text. encrypt and decrypt both go through transform, which rebuilds a 32-byte
 * key from the password and a 16-byte IV from the salt on each call, then runs the Cipher made in
 * the constructor. That Cipher and the key and IV arrays are instance fields reused by every call,
 * so concurrent calls on one instance share them.
 */
package com.calnodex.classconnect;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private enum Mode{ENCRYPT, DECRYPT}
    Cipher cipher;
    /**
     * Fixed at 32 bytes, so the SecretKeySpec built from it always gives an AES-256 key whatever
     * the password length.
     */
    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    public AesCipher()
        throws javax.crypto.NoSuchPaddingException, java.security.NoSuchAlgorithmException{      
      
      /* Create the cipher */
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Returns the SHA-256 of the UTF-8 password as lowercase hex, which is 64 characters, cut to
     * the first length characters when length is smaller; e.g. length 16 keeps the first 8 digest
     * bytes, and a negative length makes substring throw.
     */
    public static String sha256Hex(String password, int length)
            throws java.io.UnsupportedEncodingException,
            java.security.NoSuchAlgorithmException{
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes("UTF-8"));
        byte[] hash = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            hexString.append(String.format("%02x", hash[i]));
        }
        return (length > hexString.toString().length() ? hexString.toString() : hexString.toString().substring(0, length));
    }
    
    private String transform(String text,  String password,
            Mode mode,  String salt )
            throws java.io.UnsupportedEncodingException,
            java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException{

      /* 
       * The key bytes are taken from the password string and the
       * IV bytes from the salt string, zero-padded; nothing is kept
       * from an earlier call.
       */  
    	java.util.Arrays.fill(key, (byte) 0);
    	java.util.Arrays.fill(iv, (byte) 0);
    	int passwordLength = password.getBytes("UTF-8").length;
    	// Copy counts are capped at the array sizes: a 40-byte password fills all 32 key bytes and
    	// drops the rest, while a 5-byte salt fills iv[0..4] and leaves the other 11 bytes zero
    	// from the fill above.
    	int keyLength = (passwordLength > key.length ? key.length : passwordLength);
    	int saltLength = salt.getBytes("UTF-8").length;
    	int ivLength = (saltLength > iv.length ? iv.length : saltLength);
    	System.arraycopy(password.getBytes("UTF-8"), 0, key, 0, keyLength);
    	System.arraycopy(salt.getBytes("UTF-8"), 0, iv, 0, ivLength);
    	SecretKeySpec secret = new SecretKeySpec(key, "AES");
    	IvParameterSpec ivSpec = new IvParameterSpec(iv);
      /* Encrypt or decrypt the message. */
      String result = "";
      if (mode.equals(Mode.ENCRYPT)){
          cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
          result = Base64.encodeToString(
                  cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT); 
      }
      if (mode.equals(Mode.DECRYPT)){
          cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
          // The Base64 text is read with String.getBytes() and the plaintext is rebuilt with new
          // String(), both in the platform default charset, whereas encrypt reads its text as
          // UTF-8.
          byte[] encodedBytes = Base64.decode(
                  text.getBytes(),Base64.DEFAULT);      
          byte[] plainTextBytes = cipher.doFinal(encodedBytes);
          result  = new String(plainTextBytes);
      }
      return result;
    }
    public String decrypt(String toBeDecrypted, String password, String salt)
            throws  java.io.UnsupportedEncodingException,
            java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException{
        return transform(toBeDecrypted, password, Mode.DECRYPT, salt);
    }

    public String encrypt(String toBeEncrypted, String password, String salt)
      throws  java.io.UnsupportedEncodingException,
              java.security.InvalidAlgorithmParameterException,
              java.security.InvalidKeyException,
              javax.crypto.BadPaddingException,
              javax.crypto.IllegalBlockSizeException{
        return transform(toBeEncrypted, password, Mode.ENCRYPT, salt);
    }
}
