/*
 * Content provider backing one storage table of type/data rows, reached through a single URI path
 * and open only to callers whose package signature matches a known hash. onCreate must succeed
 * first: it finds this provider's own manifest entry, registers authority/storage as match code 1
 * and creates the database helper. insert, query and delete each validate the caller through
 * ContentProviderUtil, then act only on code 1, and insert keeps at most one row per type by
 * deleting before inserting. update and getType do nothing.
 */
package com.pelvaro.xmhl;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Set;

import database.DatabaseHelper;

/**
 * SecureProvider Content provider
 */
public class SecureProvider extends ContentProvider
{
   /**
    * Holds no URIs until onCreate registers one, so before that or after a failed onCreate every
    * match is NO_MATCH and the branches that use dbHelper are never reached.
    */
   private UriMatcher uriMatcher = null;
   private DatabaseHelper dbHelper = null;
   private ContentProviderUtil clientValidator;
   private Context appContext = null;
   /**
    * Cached caller package; it stays null at API 19 and below.
    */
   private String callingPackage = null;

   private Context getContextLazy()
   {
      if (appContext == null)
      {
         appContext = getContext();
      }
      return appContext;
   }

   private String getCallingPackageName()
   {
      // The caller is only asked for above API 19; at 19 or below null comes back, isValidClient
      // rejects a null package, and so insert returns null there.
      if (android.os.Build.VERSION.SDK_INT > 19)
      {
         callingPackage = getCallingPackage();
      }
      return callingPackage;
   }

   public SecureProvider()
   {
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      clientValidator = new ContentProviderUtil();
   }

   @Override
   public String getType(Uri uri)
   {
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values)
   {
      Uri insertUri = null;
      try
      {
         if (!clientValidator.isValidClient(getContextLazy(), uri, getCallingPackageName()))
         {
            Log.w("XMHL:SecureProvider", "Not a valid client" + ": IGNORE this if the environment is not MWE v1 enabled.");
            return null;
         }

         Set<String> keys = values.keySet();
         // Exactly the two keys type and data are accepted; for example {type, data, extra} or
         // {data} alone is rejected with a null result.
         if (!keys.contains("type") || !keys.contains("data")
               || keys.size() != 2)
         {// bad data
            return null;
         }

         // value for type is an integer in the decimal ASCII form, not raw int32 bytes!!
         String type = values.getAsString("type");

         switch (uriMatcher.match(uri))
         {
            case 1 :
               // Deleting any row with the same type before inserting keeps at most one row per
               // type, so a later lookup by type finds only the newest value.
               SQLiteDatabase db = dbHelper.getWritableDatabase();
               /* Delete if present for the given type */
               db.delete("storage", "type" + " = ?", new String[] { type });
               long _ID = db.insert("storage", null, values);
               if (_ID != -1)
               {
                  Uri.Builder uriBuilder = new Uri.Builder();
                  // The result is the request Uri rebuilt from scheme, authority and path only,
                  // not a per-row Uri; null means the caller was rejected, the Uri was unsupported
                  // or the insert returned row id -1.
                  insertUri = uriBuilder.scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
                  Log.d("XMHL:SecureProvider", "Insert succeeded for row " + insertUri);
               }
               break;
            default :
               Log.d("XMHL:SecureProvider", "Insert not supported for " + uri);
         }
      }
      catch (SecurityException e)
      {
         Log.w("XMHL:SecureProvider", e.getMessage() + ", returning a null Uri." + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      return insertUri;
   }

   @Override
   public boolean onCreate()
   {
      ProviderInfo providerInfo = null;
      PackageManager pm = getContextLazy().getPackageManager();
      try
      {
         // Looks up this class's own provider entry by its canonical name; if the manifest
         // declares none, getProviderInfo throws, onCreate returns false and the matcher stays
         // empty.
         providerInfo = pm.getProviderInfo(new ComponentName(getContextLazy().getPackageName(), SecureProvider.this.getClass()
               .getCanonicalName()), PackageManager.GET_META_DATA);

         // if we could get providerInfo, it means there was in fact a provider in
         // android manifest corresponding to this class.
         // now we can update matcher and creat a database helper

         uriMatcher.addURI(providerInfo.authority, "storage", 1);
         dbHelper = new DatabaseHelper(getContextLazy());
      }
      catch (Exception e)
      {
         Log.w("XMHL:SecureProvider", "SecureProvider is not created." + ": IGNORE this if the environment is not MWE v1 enabled.");
         return false;
      }

      try
      {
         Log.d("XMHL:SecureProvider", "Created provider for authority: " + providerInfo.authority);
      }
      catch (Exception e)
      {
         Log.w("XMHL:SecureProvider", "SecureProvider is not created." + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      Cursor cursor = null;
      try
      {
         // At API 19 or below no validation or query happens and a null cursor is returned.
         if (Build.VERSION.SDK_INT > 19)
         {
            if (!clientValidator.isValidClient(getContextLazy(), uri, getCallingPackageName()))
            {
               Log.w("XMHL:SecureProvider", "Not a valid client");
               return null;
            }
            switch (uriMatcher.match(uri))
            {
               case 1 :
                  SQLiteDatabase db = dbHelper.getReadableDatabase();
                  // Projection, selection, arguments and sort order pass through unchanged to the
                  // storage table; SecureStorage asks for the data column where type = ?.
                  cursor = db.query("storage", projection, selection, selectionArgs, null, null, sortOrder);
                  break;
               default :
                  Log.d("XMHL:SecureProvider", "Query not supported for " + uri);
            }
         }

      }
      catch (SecurityException e)
      {
         Log.w("XMHL:SecureProvider", e.getMessage() + ", returning a null cursor." + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      // Updates are not supported; the result is always 0 rows changed.
      return 0;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      // Stays -1 for API 19 or below, a rejected caller or an unsupported Uri; otherwise it is the
      // deleted row count, where a null selection removes every row.
      int numRows = -1;
      try
      {
         if (Build.VERSION.SDK_INT > 19)
         {
            if (!clientValidator.isValidClient(getContextLazy(), uri, getCallingPackageName()))
            {
               Log.w("XMHL:SecureProvider", "Not a valid client");
               return -1;
            }

            switch (uriMatcher.match(uri))
            {
               case 1 :
                  SQLiteDatabase db = dbHelper.getWritableDatabase();
                  numRows = db.delete("storage", selection, selectionArgs);
                  break;
               default :
                  Log.d("XMHL:SecureProvider", "Query not supported for " + uri);
            }
         }
      }
      catch (SecurityException e)
      {
         Log.w("XMHL:SecureProvider", e.getMessage() + ", returning a null cursor." + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      return numRows;
   }
}
