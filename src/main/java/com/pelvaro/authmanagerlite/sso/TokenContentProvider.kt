/*
 * Serves four SQLite tables through content uris; the path, with any leading slash dropped, picks
 * the table and the operation. Every call first passes checkCaller. Token inserts go through
 * saveUser, which finds or creates the user row for the userId, authDomain and storeUrl in the
 * values and returns its _id, so token rows point at users by userAuthId. Deletes by user (logout,
 * auth domain change, clean) go through deleteUsers. Unknown paths throw IllegalArgumentException.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.AMLKoinProvider

/**
 * The auth manager's token DB ("<package>.tokenprovider"): users per store and auth domain, their
 * store tokens and OIDC tokens, and the challenge last seen for a service url. This app reads and
 * writes it; trusted sibling apps read and post to it over the same paths.
 */
class TokenContentProvider : ContentProvider(), AMLKoinComponent {

    /**
     * Set in onCreate, which the system runs before any query or write; every operation opens the
     * database through it.
     */
    private lateinit var dbHelper: TokenDbHelper

    override fun onCreate(): Boolean {
        dbHelper = TokenDbHelper(context!!)
        return true
    }

    /** Sibling apps must pass the trusted-app check; this app itself always may. */
    private fun checkCaller(uri: Uri) {
        // A call that reports no calling package is not checked.
        val caller = callingPackage ?: return
        if (caller == context?.packageName || !AMLKoinProvider.isInitialized()) return
        // Any other caller is checked by TrustedAppsProvider against this uri. A refusal throws
        // SecurityException back to the caller before anything is read or written.
        if (!getKoin().get<TrustedAppsProvider>().isTrustedCaller(context, uri, caller)) {
            throw SecurityException("Caller $caller is not trusted")
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        checkCaller(uri)
        val db = dbHelper.readableDatabase
        // Dropping the leading slash lets "/v1/token" match "v1/token". A null projection falls
        // back to each path's default columns.
        return when (uri.path?.trimStart('/')) {
            PATH_TOKEN -> db.query(TABLE_TOKENS, projection ?: arrayOf("data"), selection, selectionArgs, null, null, sortOrder)
            PATH_URL_CHALLENGE -> db.query(TABLE_URL_CHALLENGE, projection ?: arrayOf("challenge"), selection, selectionArgs, null, null, sortOrder)
            PATH_OAUTH_TOKEN -> db.query(TABLE_OAUTH_TOKENS, projection ?: arrayOf("data"), selection, selectionArgs, null, null, sortOrder)
            PATH_USER_AUTH_DOMAIN, PATH_USER_AUTH_DOMAIN_NO_USER_INFO ->
                db.query(TABLE_USERS, projection ?: USER_COLUMNS, selection, selectionArgs, null, null, sortOrder)
            // Users are exposed with their row id named userAuthId, so projection [userAuthId,
            // storeUrl] becomes [_id AS userAuthId, storeUrl].
            PATH_USER_DETAIL -> db.query(TABLE_USERS,
                    (projection ?: arrayOf("userAuthId")).map { if (it == "userAuthId") "_id AS userAuthId" else it }.toTypedArray(),
                    selection, selectionArgs, null, null, sortOrder)
            PATH_ACTIVE_STORE -> db.query(TABLE_USERS, projection ?: arrayOf("storeUrl"), selection, selectionArgs, null, null, sortOrder)
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        checkCaller(uri)
        // Null values write nothing and return null.
        val cv = values ?: return null
        val db = dbHelper.writableDatabase
        val id = when (uri.path?.trimStart('/')) {
            PATH_TOKEN -> {
                // The user row is saved first to get its id. Then any token for the same user,
                // service and realm is deleted, so the insert replaces it. Only TOKEN_COLUMNS are
                // copied here; user fields in the same values go to the user row.
                val userAuthId = saveUser(db, cv)
                db.delete(TABLE_TOKENS, "userAuthId=? AND service=? AND realm=?",
                        arrayOf(userAuthId.toString(), cv.getAsString("service") ?: "", cv.getAsString("realm") ?: ""))
                db.insert(TABLE_TOKENS, null, ContentValues().apply {
                    put("userAuthId", userAuthId)
                    TOKEN_COLUMNS.forEach { put(it, cv.getAsString(it)) }
                })
            }
            PATH_OAUTH_TOKEN -> {
                val userAuthId = saveUser(db, cv)
                // The same replace step for OIDC tokens, keyed by user, clientId and scope.
                db.delete(TABLE_OAUTH_TOKENS, "userAuthId=? AND clientId=? AND scope=?",
                        arrayOf(userAuthId.toString(), cv.getAsString("clientId") ?: "", cv.getAsString("scope") ?: ""))
                db.insert(TABLE_OAUTH_TOKENS, null, ContentValues().apply {
                    put("userAuthId", userAuthId)
                    OAUTH_COLUMNS.forEach { put(it, cv.getAsString(it)) }
                })
            }
            PATH_URL_CHALLENGE -> {
                // Keeps one challenge per service url: the old row is deleted, then all the values
                // are inserted as given.
                db.delete(TABLE_URL_CHALLENGE, "serviceUrl=?", arrayOf(cv.getAsString("serviceUrl") ?: ""))
                db.insert(TABLE_URL_CHALLENGE, null, cv)
            }
            PATH_USER_AUTH_DOMAIN -> saveUser(db, cv)
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
        // SQLiteDatabase.insert returns -1 on failure, which becomes null here. Otherwise the id
        // is appended to the uri, as in .../v1/token/12.
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        checkCaller(uri)
        val db = dbHelper.writableDatabase
        return when (uri.path?.trimStart('/')) {
            PATH_ACTIVE_STORE -> {
                // One active store: the others are cleared before the selected one is marked.
                db.update(TABLE_USERS, ContentValues().apply { put("isActiveStore", "0") }, null, null)
                // The values and selection come from the caller, such as the store-url selection
                // that the trusted-app job sends.
                db.update(TABLE_USERS, values, selection, selectionArgs)
            }
            PATH_USER_AUTH_DOMAIN -> db.update(TABLE_USERS, values, selection, selectionArgs)
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        checkCaller(uri)
        val db = dbHelper.writableDatabase
        return when (uri.path?.trimStart('/')) {
            PATH_TOKEN -> db.delete(TABLE_TOKENS, selection, selectionArgs)
            PATH_OAUTH_TOKEN -> db.delete(TABLE_OAUTH_TOKENS, selection, selectionArgs)
            PATH_URL_CHALLENGE -> db.delete(TABLE_URL_CHALLENGE, selection, selectionArgs)
            // The store url (logout) or the old auth domain comes as the only argument.
            PATH_LOGOUT -> deleteUsers(db, "storeUrl=?", selectionArgs)
            PATH_AUTH_DOMAIN_CHANGED -> deleteUsers(db, "authDomain=?", selectionArgs)
            // Clears all url challenges, then all users and their tokens; the count returned is
            // the number of users deleted.
            PATH_CLEAN_DATABASE -> {
                db.delete(TABLE_URL_CHALLENGE, null, null)
                deleteUsers(db, null, null)
            }
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
    }

    /** Deletes the matching users with their tokens; gives the number of users deleted. */
    private fun deleteUsers(db: SQLiteDatabase, selection: String?, selectionArgs: Array<String>?): Int {
        // Ids are collected and the cursor closed before anything is deleted. Once the user rows
        // are gone, their tokens could no longer be found through the same selection.
        val ids = ArrayList<String>()
        db.query(TABLE_USERS, arrayOf("_id"), selection, selectionArgs, null, null, null).use {
            while (it.moveToNext()) ids.add(it.getLong(0).toString())
        }
        // Token tables have no foreign key to users, so each user's token and OIDC token rows are
        // removed here by hand.
        ids.forEach { id ->
            db.delete(TABLE_TOKENS, "userAuthId=?", arrayOf(id))
            db.delete(TABLE_OAUTH_TOKENS, "userAuthId=?", arrayOf(id))
        }
        return db.delete(TABLE_USERS, selection, selectionArgs)
    }

    /** The user row for (userId, authDomain, storeUrl), made or updated from values; gives its _id. */
    private fun saveUser(db: SQLiteDatabase, values: ContentValues): Long {
        // Missing fields match as empty strings. The args are in the same order as the lookup
        // below: userId, authDomain, storeUrl.
        val args = arrayOf(values.getAsString("userId") ?: "", values.getAsString("authDomain") ?: "",
                values.getAsString("storeUrl") ?: "")
        val user = ContentValues()
        // drop(1) skips _id, so callers cannot set the key. Only keys present in values are
        // copied, so an update leaves the other columns as they were, and a null value is stored
        // as an empty string.
        USER_COLUMNS.drop(1).forEach { column -> if (values.containsKey(column)) user.put(column, values.getAsString(column) ?: "") }
        // Activating a store clears isActiveStore on users of every other store. For example, with
        // users for stores A and B both at 1, saving B with 1 sets A's flag to 0; other users of B
        // are left as they are.
        if (user.getAsString("isActiveStore") == "1") {
            db.update(TABLE_USERS, ContentValues().apply { put("isActiveStore", "0") }, "storeUrl<>?", arrayOf(args[2]))
        }
        // An existing user is updated in place and keeps its id; otherwise a new row is inserted.
        db.query(TABLE_USERS, arrayOf("_id"), "userId=? AND authDomain=? AND storeUrl=?", args, null, null, null).use {
            if (it.moveToFirst()) {
                val id = it.getLong(0)
                db.update(TABLE_USERS, user, "_id=?", arrayOf(id.toString()))
                return id
            }
        }
        return db.insert(TABLE_USERS, null, user)
    }

    /**
     * The schema is at version 1, and onUpgrade does nothing.
     */
    private class TokenDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // userAuthId in the token tables holds a user row's _id.
            db.execSQL("CREATE TABLE $TABLE_USERS (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, storeUrl TEXT, " +
                    "authDomain TEXT, displayName TEXT, oldAuthDomain TEXT, isActiveUser TEXT, isActiveStore TEXT, " +
                    "extra1 TEXT, extra2 TEXT, extra3 TEXT)")
            db.execSQL("CREATE TABLE $TABLE_TOKENS (_id INTEGER PRIMARY KEY AUTOINCREMENT, userAuthId INTEGER, " +
                    "tokenType TEXT, service TEXT, realm TEXT, challenge TEXT, data TEXT, extra1 TEXT, extra2 TEXT, extra3 TEXT)")
            db.execSQL("CREATE TABLE $TABLE_OAUTH_TOKENS (_id INTEGER PRIMARY KEY AUTOINCREMENT, userAuthId INTEGER, " +
                    "clientId TEXT, scope TEXT, data TEXT, extra1 TEXT)")
            db.execSQL("CREATE TABLE $TABLE_URL_CHALLENGE (_id INTEGER PRIMARY KEY AUTOINCREMENT, serviceUrl TEXT, challenge TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object : AMLKoinComponent {
        private const val DB_NAME = "aml_tokens.db"
        private const val TABLE_USERS = "userauthdomain"
        private const val TABLE_TOKENS = "tokens"
        private const val TABLE_OAUTH_TOKENS = "oauthtokens"
        private const val TABLE_URL_CHALLENGE = "urlchallenge"
        /**
         * _id must stay first, because saveUser drops the first column.
         */
        private val USER_COLUMNS = arrayOf("_id", "userId", "storeUrl", "authDomain", "displayName", "oldAuthDomain",
                "isActiveUser", "isActiveStore", "extra1", "extra2", "extra3")
        private val TOKEN_COLUMNS = arrayOf("tokenType", "service", "realm", "challenge", "data", "extra1", "extra2", "extra3")
        private val OAUTH_COLUMNS = arrayOf("clientId", "scope", "data", "extra1")

        const val PATH_TOKEN = "v1/token"
        const val PATH_OAUTH_TOKEN = "v1/oauthtoken"
        const val PATH_URL_CHALLENGE = "v1/urlchallenge"
        const val PATH_USER_AUTH_DOMAIN = "v1/userauthdomain"
        const val PATH_USER_AUTH_DOMAIN_NO_USER_INFO = "v1/userauthdomain/nouserinfo"
        const val PATH_USER_DETAIL = "v1/userdetail"
        const val PATH_ACTIVE_STORE = "v1/activestore"
        const val PATH_LOGOUT = "v1/logout"
        const val PATH_AUTH_DOMAIN_CHANGED = "v1/authDomainChanged"
        const val PATH_CLEAN_DATABASE = "v1/cleanDatabase"

        /** content://<this app's package>.tokenprovider/<path> */
        @JvmStatic
        fun uriFor(path: String): Uri =
                Uri.parse("content://" + getKoin().get<Context>().packageName + ".tokenprovider/" + path)

        /**
         * These getters build a new Uri on each access.
         */
        @JvmStatic
        val TOKENS_URI: Uri get() = uriFor(PATH_TOKEN)

        @JvmStatic
        val URL_CHALLENGE_URI: Uri get() = uriFor(PATH_URL_CHALLENGE)

        @JvmStatic
        val OAUTH_TOKENS_URI: Uri get() = uriFor(PATH_OAUTH_TOKEN)

        @JvmStatic
        val USER_INFO_URI: Uri get() = uriFor(PATH_USER_AUTH_DOMAIN)
    }
}
