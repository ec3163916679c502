/*
 * Builds the ContentValues of one profile row for the UnifiedStoresTable, with one entry per
 * parameter under its column name, ready for an insert or update.
 */
package app.database;

import android.content.ContentValues;

/**
 * Row values of the UnifiedStoresTable that PNAgentDatabaseHelper creates.
 */
public final class ProfileDatabase
{
    private ProfileDatabase()
    {
    }

    /**
     * Every parameter is written as given, including nulls; the three flags become integers, true
     * as 1 and false as 0.
     */
    public static ContentValues buildProfileValues(String profileName, int profileType, String userName, byte[] cipherPassword,
                                                   int passwordIV, String domain, String hostName, int defaultGatewayId,
                                                   boolean useRSAToken, String serviceRecordId, boolean usingSmartCardAuth,
                                                   boolean configCompleted)
    {
        final ContentValues values = new ContentValues();
        values.put("profileName", profileName);
        values.put("ProfileType", profileType);
        values.put("userName", userName);
        // The encrypted password goes in as a byte array, so the column receives a blob; its IV
        // travels separately as an int.
        values.put("cipherpassword", cipherPassword);
        values.put("passwordIV", passwordIV);
        values.put("domain", domain);
        values.put("hostName", hostName);
        values.put("DefaultGatewayId", defaultGatewayId);
        values.put("useRSAToken", useRSAToken ? 1 : 0);
        values.put("serviceRecordId", serviceRecordId);
        values.put("usingSmartCardAuth", usingSmartCardAuth ? 1 : 0);
        values.put("ConfigCompleted", configCompleted ? 1 : 0);
        return values;
    }
}
