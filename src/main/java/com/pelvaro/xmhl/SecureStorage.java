package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Provides persistent protected storage for important objects like AuthInfo.
 */

public class SecureStorage
{
   private static final String[] projection = { "data" };

   public static class AuthInfo implements Serializable
   {
      private static final long serialVersionUID = 1L;
      private final int type = 1;

      public AuthInfo(String server, String user, String storeId)
      {
         this.server = server;
         this.user = user;
         this.storeId = storeId;
      }

      public String server;
      public String user;
      public String storeId;
   };

   private static Object bytesToObject(byte[] data)
   {
      Object object = null;

      try
      {
         ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
         object = in.readObject();
      }
      catch (Exception e)
      {
         Log.w("XMHL:SecureStorage", "bytesToObject() failed: " + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      return object;
   }

   /**
    * Type-safe wrapper for fetchObject.
    */
   protected static AuthInfo getAuthInfo(Context context)
   {
      return (AuthInfo) fetchObject(context, 1);
   }

   /**
    * Fetches an object from storage based on the type.
    * <p>
    * Note that this is a public type-unsafe interface for retrieving an object. There is no checking to make sure that the type of
    * the object passed in matches the returned value. This verification is left up to the caller and is not preferred. When possible,
    * use a type-safe method like getAuthInfo
    * @param context
    * @param secret -- type of object, from Secret class
    * @return object from storage, or null
    */
   public static Object fetchObject(Context context, int secret)
   {
      byte[] data = null;
      data = fetchBytes(context, Uri.parse("content://com.pelvaro.xmhl.receiver/storage"), secret);
      if (data == null)
      {
         data = fetchBytes(context, Uri.parse("content://com.pelvaro.xmhl.securehub/storage"), secret);
         if (data == null)
         {
            return null;
         }
      }
      data = Crypto.decrypt(data);
      return bytesToObject(data);
   }

   private static boolean isSignedProvider(Context context, Uri providerUri)
   {
      try
      {
         ProviderInfo info = context.getPackageManager().resolveContentProvider(providerUri.getAuthority(), 0);
         return info != null && info.packageName != null
               && new ContentProviderUtil().hasMatchingSignature(context, info.packageName);
      }
      catch (Exception e)
      {
         return false;
      }
   }

   private static byte[] fetchBytes(Context context, Uri providerUri, int secret)
   {
      if (!isSignedProvider(context, providerUri))
      {
         return null;
      }
      ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(providerUri);
      byte[] data = null;

      if (providerClient != null)
      {
         if (!ContentProviderUtil.isClientUsable(providerClient))
         {
            ContentProviderUtil.releaseClient(providerClient);
            return null;
         }

         try
         {
            Cursor cursor = providerClient.query(providerUri, projection, "type" + " = ?",
                  new String[] { String.valueOf(secret) }, null);
            if (null != cursor)
            {
               if (cursor.moveToFirst())
               {
                  int colIdx = cursor.getColumnIndex("data");
                  data = cursor.getBlob(colIdx);
               }
               cursor.close();
            }
         }
         catch (Exception e)
         {// problem fetching from provider?
            Log.w("XMHL:SecureStorage", "fetchBytes failed: : IGNORE this if the environment is not MWE v1 enabled.");
         }
         ContentProviderUtil.releaseClient(providerClient);
      }
      return data;
   }

   private static byte[] objectToBytes(Serializable object)
   {
      byte[] bytes = null;

      try
      {
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(outputStream);
         out.writeObject(object);
         out.flush();
         bytes = outputStream.toByteArray();
      }
      catch (Exception e)
      {
         Log.w("XMHL:SecureStorage", "objectToBytes() failed: " + ": IGNORE this if the environment is not MWE v1 enabled.");
      }

      return bytes;
   }

   /**
    * Type-safe wrapper for storeObject.
    */
   protected static void storeAuthInfo(Context context, AuthInfo authInfo)
   {
      // Trim the fields...
      AuthInfo ai = new AuthInfo(authInfo.server.trim(), authInfo.user.trim(), authInfo.storeId);
      storeObject(context, 1, ai);
   }

   /**
    * Stores an object in storage based on the type.
    * <p>
    * Note that this is a public type-unsafe interface for storing an object. There is no checking to make sure that the type of the
    * object passed in matches the secret. This verification is left up to the caller and is not preferred. When possible, use a
    * type-safe method like storeAuthInfo.
    * @param context
    * @param secret -- type of object, from Secret class
    * @param object -- serializable object to store
    */
   public static void storeObject(Context context, int secret, Serializable object)
   {
      byte[] data = null;
      data = objectToBytes(object);
      data = Crypto.encrypt(data);
      persistBytes(context, Uri.parse("content://com.pelvaro.xmhl.receiver/storage"), secret, data);
      persistBytes(context, Uri.parse("content://com.pelvaro.xmhl.securehub/storage"), secret, data);
   }

   private static void persistBytes(Context context, Uri providerUri, int secret, byte[] data)
   {
      if (!isSignedProvider(context, providerUri))
      {
         return;
      }
      ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(providerUri);

      if (providerClient != null)
      {
         if (!ContentProviderUtil.isClientUsable(providerClient))
         {
            ContentProviderUtil.releaseClient(providerClient);
            return;
         }

         ContentValues values = new ContentValues();
         values.put("type", secret); // Note. For inserting int, it is not needed to covert int to string
         values.put("data", data);
         try
         {
            providerClient.insert(providerUri, values);
         }
         catch (Exception e)
         {// problem persisting to provider?
            Log.w("XMHL:SecureStorage", "persistBytes failed: : IGNORE this if the environment is not MWE v1 enabled.");
         }
         ContentProviderUtil.releaseClient(providerClient);
      }
   }

   /**
    * Delete any object and secret stored for that type
    * @param secret -- type of object, from Secret class
    */
   protected void deleteObject(Context context, int secret)
   {
      deleteBytes(context, Uri.parse("content://com.pelvaro.xmhl.receiver/storage"), secret);
      deleteBytes(context, Uri.parse("content://com.pelvaro.xmhl.securehub/storage"), secret);
   }

   private void deleteBytes(Context context, Uri providerUri, int secret)
   {
      ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(providerUri);

      if (providerClient != null)
      {
         if (!ContentProviderUtil.isClientUsable(providerClient))
         {
            ContentProviderUtil.releaseClient(providerClient);
            return;
         }

         try
         {
            int deletedRows = providerClient.delete(providerUri, "type" + " = ?", new String[] { String
                  .valueOf(secret) });
            Log.d("XMHL:SecureStorage", deletedRows + " rows deleted for Uri: " + providerUri);
         }
         catch (Exception e)
         {// problem deleting from provider?
            Log.w("XMHL:SecureStorage", "Delete failed: : IGNORE this if the environment is not MWE v1 enabled.");
         }
         ContentProviderUtil.releaseClient(providerClient);
      }
   }

   protected static String getSecureHubUri()
   {
      return "content://com.pelvaro.xmhl.securehub/storage";
   }
}
