/*
 * Gathers status from another app by querying content URIs on a fixed XMHLProvider authority and
 * by checking package signatures. A lazily created singleton holds the ContentProviderUtil used
 * for every query and a package-to-timestamp map, and the static entry points delegate to it.
 * buildAppStatus chains a signature check, an enrollment query, a provider probe and a version
 * query. The installed and installing queries return comma-split lists, the installing one
 * filtered to packages seen within the last three minutes. computeSignatureHashes turns
 * certificates into int hashes that ContentProviderUtil compares with known values.
 */
package com.pelvaro.xmhl;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.pelvaro.sdk.appcore.dictionary.DeviceInfo;

public class XmhlInfo
{
   private ContentProviderUtil providerUtil;

   /**
    * Created on the first getInstance call and reused afterwards; every static helper here goes
    * through it, so they all share lastSeenTimes.
    */
   private static XmhlInfo instance = null;
   /**
    * Package name to a millisecond timestamp; nothing in this class adds entries, which come in
    * through the map returned by getLastSeenTimes, while filterRecentApps removes stale ones.
    */
   private HashMap<String, Long> lastSeenTimes;

   public static class AppStatus
   {
      public boolean isInstalled;
      public boolean isEnrolled;
      public int xmhlVersion;

      /**
       * Only installed, shEnrolled and sharedVersion are stored; the other three arguments are not
       * kept.
       */
      public AppStatus(boolean installed, String enterpriseStoreVersion, boolean shEnrolled, boolean mdmEnrolled, boolean secureStoreExists,
            int sharedVersion)
      {
         isInstalled = installed;
         isEnrolled = shEnrolled;
         xmhlVersion = sharedVersion;
      }
   }

   public XmhlInfo()
   {
      lastSeenTimes = new HashMap<String, Long>();
      providerUtil = new ContentProviderUtil();
   }

   /** Returns the XmhlInfo singleton, creating it if necessary */
   static XmhlInfo getInstance()
   {
      if (instance == null)
      {
         instance = new XmhlInfo();
      }
      return instance;
   }

   private boolean providerExists(Context context, String uri)
   {
      try
      {
         ContentProviderClient providerClient = null;
         // Acquiring a client serves only as a probe: it is released right away, and true means
         // the resolver found a provider for the URI.
         providerClient = context.getContentResolver().acquireContentProviderClient(Uri.parse(uri));

         if (providerClient == null)
         {
            return false;
         }

         ContentProviderUtil.releaseClient(providerClient);
         
         return true;
      }
      catch (Exception e)
      {
         Log.e("XMHL:Info", e.getMessage(), e);
      }

      return false;
   }

   private String getVersionName(Context context, String packageName)
   {
      PackageInfo packageInfo;
      PackageManager pm = context.getPackageManager();
      // Stays -1 when the package is not installed; an installed package can still yield a null
      // versionName.
      String versionString = "-1";
      try
      {
         packageInfo = pm.getPackageInfo(packageName, 0);
         versionString = packageInfo.versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         Log.e("XMHL:Info", e.getMessage());
      }
      return versionString;
   }

   protected static List<String> getInstalledApps(Context context)
   {
      return getInstance().queryInstalledApps(context);
   }

   private List<String> queryInstalledApps(Context context)
   {
      List<String> installedApps = new LinkedList<String>();
      int enrollmentStatus = DeviceInfo.getEnrollmentStatus(context);
      // Any enrollment status other than 1 skips the provider query and returns the empty list.
      if (enrollmentStatus != 1)
      {
         return installedApps;
      }
      Log.d("XMHL:Info", "Querying XMHLProvider for installed applications list.");

      Cursor cursor = null;
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider")
            .path("installedApps");
      Uri uri = builder.build();
      try
      {
         cursor = providerUtil.queryProvider(context, uri);
         if (cursor != null && cursor.moveToFirst())
         {
            // entries are separated by ","
            String installedAppsList = cursor.getString(cursor.getColumnIndex(("installedAppsList")));
            // For example "a.b,c.d" gives [a.b, c.d]. Arrays.asList returns a fixed-size list, so
            // callers can't add to or remove from it. Any exception thrown before this point
            // leaves the empty LinkedList.
            installedApps = Arrays.asList(installedAppsList.split(","));
         }
      }
      catch (Exception e)
      {
         // on failure the list gathered so far is returned
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return installedApps;
   }

   protected static List<String> getInstallingApps(Context context)
   {
      // Raw provider entries look like name#package, and the filter returns only the names of
      // packages seen within the last three minutes.
      List<String> installingApps = getInstance().queryInstallingApps(context);

      // check whether recently installed
      return getInstance().filterRecentApps(installingApps);
   }

   private List<String> queryInstallingApps(Context context)
   {
      List<String> installingApps = new LinkedList<String>();
      int enrollmentStatus = DeviceInfo.getEnrollmentStatus(context);
      if (enrollmentStatus != 1)
      {
         return installingApps;
      }
      Log.d("XMHL:Info", "Querying XMHLProvider for installed applications list.");

      Cursor cursor = null;
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider")
            .path("installingApps");
      Uri uri = builder.build();
      try
      {
         cursor = providerUtil.queryProvider(context, uri);
         if (cursor != null && cursor.moveToFirst())
         {
            // entries are separated by ","
            String installedAppsList = cursor.getString(cursor.getColumnIndex(("installingAppsList")));
            installingApps = Arrays.asList(installedAppsList.split(","));
         }
      }
      catch (Exception e)
      {
         // on failure the list gathered so far is returned
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return installingApps;
   }

   private List<String> filterRecentApps(List<String> installingApps)
   {
      List<String> recentApps = new LinkedList<String>();
      for (String appString : installingApps)
      {
         // For example "Mail#com.x.mail" gives appName Mail and pkgName com.x.mail; an entry that
         // does not split into exactly two parts on # is skipped.
         String[] split = appString.split("#");
         if (split == null || split.length != 2) // expected one delimiter--"#"
         { // bad string returned by provider
            continue;
         }
         String appName = split[0];
         String pkgName = split[1];
         // only filter applications that we are interested in
         if (!lastSeenTimes.containsKey(pkgName))
         {
            Log.d("XMHL:Info", "Invalid app name returned in the installing apps list? " + pkgName);
            continue;
         }

         long lastSeenTime = lastSeenTimes.get(pkgName);
         long now = System.currentTimeMillis();

         // Three minutes is 180000 ms. An app last seen 120000 ms ago is kept, while one seen
         // 200000 ms ago is dropped and its entry removed, so later calls skip it as unknown.
         if ((now - lastSeenTime) > TimeUnit.MINUTES.toMillis(3))
         {
            // too old; not considered a "recent" installation!
            lastSeenTimes.remove(pkgName);
            continue;
         }
         recentApps.add(appName);
      }
      return recentApps;
   }

   /**
    * Returns the live map rather than a copy, so entries callers put here are exactly what
    * filterRecentApps checks.
    */
   HashMap getLastSeenTimes()
   {
      return lastSeenTimes;
   }

   protected static XmhlInfo.AppStatus getAppStatus(Context context)
   {
      return getInstance().buildAppStatus(context);
   }

   static List<Integer> getSignatureHashes(Signature[] certs)
   {
      return getInstance().computeSignatureHashes(certs);
   }

   private int getSecureHubVersion(Context context)
   {
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("content")
            .authority("com.pelvaro.work.xmhl.XMHLProvider")
            .path("xmhlVersionForSH");
      Uri uri = builder.build();
      // Reads the SHXMHLVersion column from the xmhlVersionForSH path; queryIntValue supplies the
      // -1 and 0 fallbacks.
      return queryIntValue(context, uri, "SHXMHLVersion");
   }

   private int queryIntValue(Context context, Uri providerUri, String colName)
   {
      // The result is the column value from the first row. It is 0 when queryProvider yields no
      // cursor, which covers both a missing provider and a RemoteException. It stays -1 when the
      // cursor is empty or reading throws.
      int version = -1; // default value
      Cursor cursor = null;

      Log.d("XMHL:Info", "Getting XMHL version for: " + providerUri.toString());

      try
      {
         cursor = providerUtil.queryProvider(context, providerUri);
         if (null != cursor)
         {
            if (cursor.moveToFirst())
            {
               int rowIdx = cursor.getColumnIndex(colName);
               version = cursor.getInt(rowIdx);
            }
         }
         else
         {
            version = 0;
            Log.i("XMHL:Info", "Got null cursor from " + providerUri + ": IGNORE this if the environment is not MWE v1 enabled.");
         }
      }
      catch (Exception e)
      {
         Log.w("XMHL:Info", e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }

      return version;
   }

   /**
    * Builds an AppStatus object containing the current installation state and XMHL protocol version
    * of Secure Hub and the current state of enrollment
    * @param context
    * @return a new AppStatus object
    */
   public XmhlInfo.AppStatus buildAppStatus(Context context)
   {
      if (context == null)
      {
         return null;
      }

      String enterpriseStoreVersion = "-1";
      boolean enterpriseStoreExists = false;
      int secureHubXmhlVersion = -1;
      boolean secureHubExists = false;
      boolean isEnrolled = false;
      boolean isMDMEnrolled = false;

      String ks2p = SecureStorage.getSecureHubUri();

      // One fixed package's signature gates everything else: if it is absent or matches no known
      // hash, the status reports not installed, not enrolled and version -1.
      enterpriseStoreExists = providerUtil.hasMatchingSignature(context, "com.zenprise");

      if (!enterpriseStoreExists)
      {
         return new AppStatus(enterpriseStoreExists, enterpriseStoreVersion, isEnrolled, isMDMEnrolled, secureHubExists,
               secureHubXmhlVersion);
      }

      enterpriseStoreVersion = getVersionName(context, "com.zenprise");

      try
      {
         // Index 0 is the SH enrollment flag and index 1 the MDM flag; both stay false if the
         // query fails.
         boolean[] enrollmentStatus = queryEnrollmentStatus(context);
         isEnrolled = enrollmentStatus[0];
         isMDMEnrolled = enrollmentStatus[1];
      }
      catch (RemoteException e)
      {
         // enrollment flags stay false
      }

      secureHubExists = providerExists(context, ks2p);

      secureHubXmhlVersion = getSecureHubVersion(context);

      return new AppStatus(enterpriseStoreExists, enterpriseStoreVersion, isEnrolled, isMDMEnrolled, secureHubExists, secureHubXmhlVersion);
   }

   private boolean[] queryEnrollmentStatus(Context context) throws RemoteException
   {
      Log.d("XMHL:Info", "Querying XMHLProvider for SH enrollment status.");
      boolean[] enrollmentStatus = { false, false };
      Cursor cursor = null;
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider")
            .path("enrollmentStatus");
      Uri uri = builder.build();
      try
      {
         cursor = providerUtil.queryProvider(context, uri);
         if (cursor != null && cursor.moveToFirst())
         {
            int shEnrolledColIndex = cursor.getColumnIndex(("isSHEnrolled"));
            int mdmEnrolledColIndex = cursor.getColumnIndex(("isMDMEnrolled"));
            // Only the value 1 counts as enrolled, and 0 or any other value gives false; a cursor
            // with no rows leaves both flags false.
            enrollmentStatus[0] = (cursor.getInt(shEnrolledColIndex) == 1 ? true : false);
            enrollmentStatus[1] = (cursor.getInt(mdmEnrolledColIndex) == 1 ? true : false);
         }
      }
      catch (Exception e)
      {
         // on failure both flags stay as read so far
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return enrollmentStatus;
   }

   List<Integer> computeSignatureHashes(Signature[] certs)
   {
      List<Integer> sigs = new ArrayList<Integer>();

      final String X509 = "X509";

      try
      {
         CertificateFactory cf = CertificateFactory.getInstance(X509);
         Log.d("XMHL:Info", "Found " + certs.length + " signature(s).");

         for (Signature s : certs)
         {
            int signatureHash = 0;
            byte[] certData = s.toByteArray();
            InputStream is = new ByteArrayInputStream(certData);
            try
            {
               X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
               byte[] encodedCert = cert.getEncoded();
               for (int j = 0; j < encodedCert.length; ++j)
               {
                  // Java bytes are signed (-128..127) and the int sum wraps on overflow. For
                  // example, bytes 0x30, 0x82, 0x05 give 0*48 + 1*(-126) + 2*5 = -116.
                  signatureHash += encodedCert[j] * j;
               }
               sigs.add(signatureHash);
            }
            catch (CertificateException e)
            {
               // A certificate that fails to parse adds no hash, so the list can be shorter than
               // certs.
               Log.w("XMHL:Info", "Exception thrown while generating a certificate: " + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
            }
         }
      }
      catch (Exception e)
      {
         // A null certs array or a missing X.509 factory ends up here, and the hashes gathered so
         // far are returned, possibly none.
         Log.w("XMHL:Info", "Exception thrown while fetching signatures: " + e.getMessage() + ": IGNORE this if the environment is not MWE v1 enabled.");
      }
      return sigs;
   }
}
