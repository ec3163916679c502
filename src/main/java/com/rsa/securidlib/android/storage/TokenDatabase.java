package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.ImportedToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The TokenDatabase is an implementation of the {@link TokenStorage} interface
 * using an Android SQLite database. All operations synchronize on the class.
 */
public class TokenDatabase implements TokenStorage {

    private SQLiteDatabase database;
    private TokenDatabaseHelper helper;
    private DeviceKeyStore config;
    private TokenRecordMapper codec;
    private Cursor cursor;

    /**
     * The Constructor for the TokenDatabase.
     *
     * @param context the android context used to open the database
     *
     * @exception InvalidParameterException
     *            if the context parameter is null
     */
    public TokenDatabase(Context context) throws InvalidParameterException {
        if (context == null) {
            throw new InvalidParameterException();
        }
        // The helper comes from a shared getInstance, so every TokenDatabase built from any
        // context works on the same open helper.
        helper = TokenDatabaseHelper.getInstance(context);
        config = new DeviceKeyStore(context);
        codec = new TokenRecordMapper(context, config);
        cursor = null;
        // The listener is set before the first getWritableDatabase call so the key store sees any
        // create or upgrade that call triggers.
        helper.setListener(config);
        // Opening once here surfaces create or upgrade failures at construction instead of on the
        // first token operation.
        helper.getWritableDatabase();
    }

    /**
     * Closes the DB Cursor
     */
    private void closeCursor() {
        // Safe to call twice or when no query ran: the field is nulled after closing.
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
    }

    /**
     * Returns true if a string contains only digits. Note: Does not check for
     * string overflow.
     *
     * @param str the str
     *
     * @return true, if checks if only digits in string
     */
    private boolean isDigits(String str) {
        // Checks the platform-default byte encoding of the string, so any non-ASCII character
        // yields at least one byte outside '0'..'9' and fails. An empty string passes here;
        // callers reject it by length first.
        boolean result = false;
        byte[] bytes = str.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] < '0' || bytes[i] > '9') {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Retrieves a single token from the storage.
     *
     * @param serialNumber
     *            the serial number of the token to retrieve.
     *
     * @return a token
     *
     * @exception EncryptFailException
     *                if encryption fails during sensitive data encryption
     * @exception DecryptFailException
     *                if decryption fails during sensitive data decryption
     * @exception CryptoInitializationException
     *                if the cryptographic engine fails to initialize
     * @exception DatabaseException
     *                if a database failure occurs
     * @exception TokenNotFoundException
     *                if no token with the given serial number exists
     * @exception InvalidParameterException
     *                if the parameter is null, empty, longer than 12
     *                characters or not all digits
     * @exception DeviceIDInaccessibleException
     *                if a device ID could not be accessed
     *
     * @see ImportedToken
     */
    @Override
    public ImportedToken getToken(Object serialNumber)
        throws InvalidParameterException, TokenNotFoundException,
        DatabaseException, EncryptFailException, DecryptFailException,
        CryptoInitializationException, DeviceIDInaccessibleException {
        // The lock is on the class, not the instance, because all instances share one helper and
        // database; the shared cursor and database fields also rely on it.
        synchronized (TokenDatabase.class) {
            // Accepts 1 to 12 ASCII digits, so "000123456789" passes and "12345678901a" or a
            // 13-digit value fails. toString() is compared as text, so leading zeros are kept.
            if (serialNumber == null
                || (serialNumber.toString().length() > 12)
                || (serialNumber.toString().length() == 0)
                || isDigits(serialNumber.toString()) == false) {
                throw new InvalidParameterException();
            }
            try {
                if (helper == null) {
                    throw new DatabaseException();
                }
                database = helper.getWritableDatabase();
                if (database == null) {
                    throw new DatabaseException();
                }
                String where =
                    TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";
                String[] whereArgs = {serialNumber.toString()};
                // The serial number is bound as a query argument, never concatenated into the SQL.
                cursor =
                    database.query(
                        "tokens",
                        null,
                        where,
                        whereArgs,
                        null,
                        null,
                        null);
                if (cursor == null) {
                    throw new DatabaseException();

                }
                if (cursor.getCount() == 0) {
                    throw new TokenNotFoundException();
                }
                // Only the first matching row is read; if several rows share the serial number the
                // others are ignored.
                cursor.moveToFirst();
                return codec.readToken(cursor);
            } catch (SQLException ex) {
                throw new DatabaseException();
            } finally {
                // The cursor is closed before the helper, and both run on every exit path,
                // including TokenNotFoundException.
                closeCursor();
                if (helper != null) {
                    // Closing the helper after each call means the next call reopens the database
                    // through getWritableDatabase.
                    helper.close();
                }
            }
        }
    }

    /**
     * Replaces all token in the storage with a new token.
     *
     * @param token
     *            the token to store
     *
     * @exception EncryptFailException
     *                if encryption fails during sensitive data encryption
     * @exception DecryptFailException
     *                if decryption fails during sensitive data decryption
     * @exception CryptoInitializationException
     *                if the cryptographic engine fails to initialize
     * @exception DatabaseException
     *                if a database failure occurs
     * @exception InvalidParameterException
     *                if the parameter is null
     * @exception DeviceIDInaccessibleException
     *                if a device ID could not be accessed
     *
     * @see #addToken(ImportedToken)
     * @see ImportedToken
     */
    @Override
    public void replaceAllTokens(ImportedToken token)
        throws InvalidParameterException, DatabaseException,
        DecryptFailException, EncryptFailException,
        CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (TokenDatabase.class) {
            if (token == null) {
                throw new InvalidParameterException();
            }
            try {
                if (helper == null) {
                    throw new DatabaseException();
                }

                ContentValues values = new ContentValues();
                // Values are encoded before the transaction begins, so an encryption failure
                // leaves the existing tokens untouched.
                codec.writeValues(token, values);
                database = helper.getWritableDatabase();
                if (database == null) {
                    throw new DatabaseException();
                }
                // Delete, check and insert share one transaction: if any step throws,
                // endTransaction without setTransactionSuccessful rolls back and the old tokens
                // remain.
                database.beginTransaction();
                try {
                    database.delete("tokens",
                        null,
                        null);
                    cursor =
                        database.query(
                            "tokens",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
                    if (cursor == null) {
                        throw new DatabaseException();
                    }
                    // A non-empty table after the delete means the delete did not take effect;
                    // throwing here aborts the transaction.
                    if (cursor.getCount() != 0) {
                        throw new DatabaseException();
                    }
                    long insertStatus =
                        database.insert("tokens",
                            null,
                            values);
                    // insert reports failure by returning -1 rather than throwing.
                    if (-1 == insertStatus) {
                        throw new DatabaseException();
                    }

                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (SQLException ex) {
                throw new DatabaseException();
            } finally {
                closeCursor();
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    /**
     * Retrieves the serial numbers of all the tokens in the storage.
     *
     * @return An enumeration of the serial numbers for all tokens in the
     * storage. It is empty if the storage is empty.
     *
     * @exception EncryptFailException
     *                if encryption fails during sensitive data
     *                encryption
     * @exception DecryptFailException
     *                if decryption fails during sensitive data
     *                decryption
     * @exception CryptoInitializationException
     *                if the cryptographic engine fails to
     *                initialize
     * @exception DatabaseException
     *                if a database failure occurs
     * @exception DeviceIDInaccessibleException
     *                if a device ID could not be accessed
     *
     * @see ImportedToken
     */
    @Override
    public Enumeration getTokens()
        throws InvalidParameterException, DatabaseException,
        EncryptFailException, DecryptFailException,
        CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (TokenDatabase.class) {
            Vector tokenList = new Vector();
            try {
                if (helper == null) {
                    throw new DatabaseException();
                }
                database = helper.getWritableDatabase();
                if (database == null) {
                    throw new DatabaseException();
                }
                cursor =
                    database.query(
                        "tokens",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                if (cursor == null) {
                    throw new DatabaseException();
                }
                // On an empty table the result stays an empty Vector, so an empty enumeration is
                // returned rather than an exception.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tokenList = codec.readTokens(cursor);
                } else {
                    tokenList.clear();
                }
            } catch (SQLException ex) {
                throw new DatabaseException();
            } finally {
                closeCursor();
                if (helper != null) {
                    helper.close();
                }
            }
            // The metadata is copied out before the secrets are wiped; it does not depend on them.
            Vector serialNumbers = new Vector();
            serialNumbers.clear();
            int index = 0;
            for (index = 0; index < tokenList.size(); ++index) {
                ImportedToken tempToken = (ImportedToken) tokenList.elementAt(index);
                serialNumbers.addElement(tempToken.getMetadata());
            }
            // Wipe the secrets of the loaded tokens; only their metadata is returned
            for (index = 0; index < tokenList.size(); ++index) {
                ImportedToken tempToken = (ImportedToken) tokenList.elementAt(index);
                tempToken.getRootSeed().destroy();
            }
            tokenList.clear();
            return serialNumbers.elements();
        }
    }

    /**
     * Persists a token to storage.
     *
     * @param token
     *            the token to store
     *
     * @exception EncryptFailException
     *                if encryption fails during sensitive data
     *                encryption
     * @exception DecryptFailException
     *                if decryption fails during sensitive data
     *                decryption
     * @exception CryptoInitializationException
     *                if the cryptographic engine fails to
     *                initialize
     * @exception DatabaseException
     *                if a database failure occurs
     * @exception InvalidParameterException
     *                if the token parameter is null
     * @exception DeviceIDInaccessibleException
     *                if a device ID could not be accessed
     */
    @Override
    public void addToken(ImportedToken token) throws InvalidParameterException,
        DatabaseException, DecryptFailException, EncryptFailException,
        CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (TokenDatabase.class) {
            if (token == null) {
                throw new InvalidParameterException();
            }
            try {
                if (helper == null) {
                    throw new DatabaseException();
                }

                // Unlike replaceAllTokens there is no transaction or cursor here; a single insert
                // is atomic on its own.
                ContentValues values = new ContentValues();
                codec.writeValues(token, values);
                database = helper.getWritableDatabase();
                if (database == null) {
                    throw new DatabaseException();
                }
                // A duplicate serial number is accepted or rejected only according to the table's
                // own constraints.
                long insertStatus =
                    database.insert("tokens",
                        null,
                        values);
                if (-1 == insertStatus) {
                    throw new DatabaseException();
                }
            } catch (SQLException ex) {
                throw new DatabaseException();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    /**
     * Removes a single token from the storage.
     *
     * @param serialNumber
     *            the serial number of the token to remove
     *
     * @exception DatabaseException
     *                if a database failure occurs
     * @exception TokenNotFoundException
     *                if no token with the given serial number exists
     * @exception InvalidParameterException
     *                if the parameter is null, empty, longer than 12
     *                characters or not all digits
     */
    @Override
    public void removeToken(Object serialNumber)
        throws InvalidParameterException, TokenNotFoundException,
        DatabaseException {
        synchronized (TokenDatabase.class) {
            if (serialNumber == null
                || (serialNumber.toString().length() > 12)
                || (serialNumber.toString().length() == 0)
                || isDigits(serialNumber.toString()) == false) {
                throw new InvalidParameterException();
            }
            try {
                if (helper == null) {
                    throw new DatabaseException();
                }
                database = helper.getWritableDatabase();
                if (database == null) {
                    throw new DatabaseException();
                }
                String serialNumberString = serialNumber.toString();
                String where =
                    TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";
                String[] whereArgs = {serialNumberString};
                int removeStatus =
                    database.delete("tokens",
                        where,
                        whereArgs);
                // delete returns the number of removed rows; zero means no row had this serial
                // number.
                if (removeStatus == 0) {
                    throw new TokenNotFoundException();
                }
            } catch (SQLException ex) {
                throw new DatabaseException();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    /**
     * Updates a single token in the storage.
     *
     * @param serialNumber
     *            the serial number of the token to
     *            update. This must match the serial number of the ImportedToken
     *            passed as the second parameter.
     * @param token
     *            the ImportedToken object to update
     *            with
     *
     * @exception EncryptFailException
     *                if encryption fails during sensitive data
     *                encryption
     * @exception DecryptFailException
     *                if decryption fails during sensitive data
     *                decryption
     * @exception CryptoInitializationException
     *                if the cryptographic engine fails to
     *                initialize
     * @exception DatabaseException
     *                if a database failure occurs
     * @exception TokenNotFoundException
     *                if no token with the given serial number exists
     * @exception InvalidParameterException
     *                if the token parameter is null, or the serial number is
     *                null, empty, longer than 12 characters or not all digits
     * @exception DeviceIDInaccessibleException
     *                if a device ID could not be accessed
     */
    @Override
    public void updateToken(Object serialNumber, ImportedToken token)
        throws InvalidParameterException, TokenNotFoundException,
        DatabaseException, EncryptFailException, DecryptFailException,
        CryptoInitializationException, DeviceIDInaccessibleException {
        synchronized (TokenDatabase.class) {
            // The serial number argument selects the row to update; the stored values come wholly
            // from the token.
            if (token == null
                || serialNumber == null
                || (serialNumber.toString().length() > 12)
                || (serialNumber.toString().length() == 0)
                || isDigits(serialNumber.toString()) == false) {
                throw new InvalidParameterException();
            }
            try {
                if (helper == null) {
                    throw new DatabaseException();
                }

                ContentValues values = new ContentValues();
                codec.writeValues(token, values);
                database = helper.getWritableDatabase();
                if (database == null) {
                    throw new DatabaseException();
                }
                String where =
                    TokenColumn.SERIAL_NUMBER.getColumnName() + "=?";
                String[] whereArgs = {serialNumber.toString()};
                int updateStatus =
                    database.update("tokens",
                        values,
                        where,
                        whereArgs);
                // update returns the number of changed rows; zero means no row matched.
                if (updateStatus == 0) {
                    throw new TokenNotFoundException();
                }
            } catch (SQLException ex) {
                throw new DatabaseException();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

}
