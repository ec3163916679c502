package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import com.pelvaro.sdk.apputils.api.SignatureUtils;

public class ContentProviderUtil
{
   public static boolean isClientUsable(ContentProviderClient providerClient)
   {
      return true;
   }

   public static void releaseClient(ContentProviderClient providerClient)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
         providerClient.close();
      }
      else
      {
         providerClient.release();
      }
   }

   Cursor queryProvider(Context context, Uri providerUri)
   {
      ContentProviderClient providerClient = null;
      Cursor cursor = null;
      // Get a content provider client
      try
      {

         providerClient = context.getContentResolver().acquireContentProviderClient(providerUri);
         if (providerClient == null)
         {
            return null;
         }

         cursor = providerClient.query(providerUri, null, null, null, null);
      }
      catch (RemoteException e)
      {
         Log.w("XMHL:CPUtil", "Received RemoteException from query for " + providerUri + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      finally
      {
         if (providerClient != null)
         {
            releaseClient(providerClient);
         }
      }
      return cursor;
   }

   protected boolean hasMatchingSignature(Context context, String packageName)
   {
      boolean sigMatch = false;
      PackageInfo packageInfo;
      PackageManager pm = context.getPackageManager();
      try
      {
         packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

         if (packageInfo == null)
         {
            return sigMatch;
         }

         Signature[] sigArray = packageInfo.signatures;
         if (sigArray == null || sigArray.length == 0)
         {// time to panic---no signatures!
            Log.d("XMHL:CPUtil", "There are no package signatures at all in this context's PackageManager!");
            return sigMatch;
         }

         List<Integer> sigHashes = XmhlInfo.getSignatureHashes(sigArray);

         for (int sigHash : sigHashes)
         {
            for (int goodHash : SignatureUtils.knownSignatureHashes)
            {
               if (sigHash == goodHash)
               {
                  Log.i("XMHL:CPUtil", "Got matching signature for " + packageName);
                  sigMatch = true;
                  break;
               }
            }
         }
      }
      catch (PackageManager.NameNotFoundException e)
      {
         Log.w("XMHL:CPUtil", e.getMessage());
      }

      return sigMatch;
   }

   /**
    * Checks whether the given package is signed with a known signature.
    * <p>
    * The Uri is only checked for null.
    * @param context -- context of the calling client.
    * @param providerUri -- content provider Uri to use for validating the caller
    * @param packageName -- package name of the caller
    * @return true if a valid client, false otherwise.
    */
    public boolean isValidClient(Context context, Uri providerUri,String packageName)
    {
   	boolean equal =false;
       try {
               if (providerUri == null || context == null || packageName == null) {
                   return false;
               }       
               equal = hasMatchingSignature(context, packageName);
           } catch (Exception ex) {
               Log.e("XMHL:CPUtil", ex.getMessage(), ex);
           }
      
       return equal;
     
     }

   /**
    * Static variant of isValidClient(). Prefer the non-static isValidClient().
    * @param context -- context of the calling client.
    * @param providerUri -- content provider Uri to use for validating the caller
    * @param packageName -- package name of the caller
    * @return true if a valid client, false otherwise.
    */
   @Deprecated
   public static boolean isValidClientStatic(Context context, Uri providerUri, String packageName)
   {   
	   ContentProviderUtil cpu= new ContentProviderUtil();
	   return cpu.isValidClient(context, providerUri, packageName);		
   }
}
