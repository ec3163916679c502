/*
 * Byte transforms that SecureStorage applies around serialization: encrypt before persisting to a
 * provider, decrypt after fetching, each logging a warning.
 */
package com.pelvaro.xmhl;

import android.util.Log;

public class Crypto
{
   static byte[] encrypt(byte[] data)
   {
      // TODO real encryption
      Log.w("XMHL:Crypto", "Encrypt isn't implemented yet.");
      return data;
   }

   static byte[] decrypt(byte[] data)
   {
      // TODO real decryption
      Log.w("XMHL:Crypto", "Decrypt isn't implemented yet.");
      return data;
   }
}
