/*
 * Maps rows of the SQLite user_input table, where each row holds an email, an active flag and a
 * timestamp, and the email is the key used to update and delete. addNew builds an active entry
 * stamped with the current time and saves it. find returns the newest active entries, and save
 * updates the row with the same email or inserts one.
 */
package com.pelvaro.client.Receiver.util.autoconfig.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class helps to maintain the user inputs stored in the user_input table
 * <ul>
 * <li>ID: the generated id [primary key]</li>
 * <li>email: the user email</li>
 * <li>active: whether the entry is active</li>
 * <li>timestamp: the time that the user was added</li>
 * </ul>
 */
public class UserInput implements BaseColumns {
    private static final String TABLE_NAME = "user_input";
    // For SQLite we don't really have a bool data type, so we do store an int for that
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_ACTIVE = "active";
    /**
     * The timestamp field is stored in the column named "scheduleTimestamp".
     */
    private static final String COLUMN_TIMESTAMP = "scheduleTimestamp";
    private static final String[] PROJECTION = {
            UserInput._ID,
            UserInput.COLUMN_EMAIL,
            UserInput.COLUMN_ACTIVE,
            UserInput.COLUMN_TIMESTAMP
    };
    /**
     * The UNIQUE constraint on email allows at most one row per address, which save relies on when
     * it updates by email before trying an insert.
     */
    static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + UserInput.TABLE_NAME + " (" +
                    UserInput._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    UserInput.COLUMN_EMAIL + " TEXT UNIQUE," +
                    UserInput.COLUMN_ACTIVE + " INTEGER," +
                    UserInput.COLUMN_TIMESTAMP + " INTEGER" +
                    ")";
    static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + UserInput.TABLE_NAME;
    /**
     * Set only by fromCursor; objects built by addNew keep 0 even after they are saved.
     */
    private long id;
    private boolean active;
    private String email;
    private long timestamp;

    /**
     * Returns save's result, so an existing row with the same email is reactivated and restamped
     * rather than duplicated.
     */
    public static boolean addNew(AutoConfigDbHelper dbHelper, String email) {
        UserInput newUserInput = new UserInput();
        newUserInput.setActive(true);
        newUserInput.setEmail(email);
        newUserInput.setTimeStamp(System.currentTimeMillis());
        return newUserInput.save(dbHelper);
    }

    /**
     * Returns up to limit rows whose active value is 1, newest timestamp first. For example, with
     * five active rows and limit 3, the three most recent are returned.
     */
    public static List<UserInput> find(AutoConfigDbHelper dbHelper, int limit) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        List<UserInput> userInputs = new ArrayList<>();
        String selection = UserInput.COLUMN_ACTIVE + " = ?";
        String[] args = {String.valueOf(1)};
        String limitString = String.valueOf(limit);
        String orderBy = UserInput.COLUMN_TIMESTAMP + " DESC";
        Cursor cursor = database.query(UserInput.TABLE_NAME, UserInput.PROJECTION, selection, args, null, null, orderBy, limitString);
        while (cursor.moveToNext()) {
            UserInput fromCursor = UserInput.fromCursor(cursor);
            userInputs.add(fromCursor);
        }
        cursor.close();
        return userInputs;
    }

    /**
     * Builds an object from the cursor's current row. The active flag is true only for the stored
     * value 1.
     */
    private static UserInput fromCursor(Cursor cursor) {
        UserInput newUserInput = new UserInput();
        newUserInput.setActive(cursor.getInt(cursor.getColumnIndexOrThrow(UserInput.COLUMN_ACTIVE)) == 1);
        // The id is read with getInt and widened to long.
        newUserInput.id = (cursor.getInt(cursor.getColumnIndexOrThrow(UserInput._ID)));
        newUserInput.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(UserInput.COLUMN_EMAIL)));
        newUserInput.setTimeStamp(cursor.getLong(cursor.getColumnIndexOrThrow(UserInput.COLUMN_TIMESTAMP)));
        return newUserInput;
    }

    /**
     * Removes the row whose email matches this object's email; the id is ignored.
     */
    public void delete(AutoConfigDbHelper dbHelper) {
        String selection = UserInput.COLUMN_EMAIL + " = ?";
        String[] args = {this.getEmail()};
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(UserInput.TABLE_NAME, selection, args);
    }

    /**
     * Equal only when both id and email match, so an unsaved object with id 0 does not equal the
     * row that find loads for the same email.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInput userInput = (UserInput) o;
        return this.id == userInput.id &&
                this.email.equals(userInput.email);
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Hashes the same two fields that equals compares, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.email);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Tries an update matched by email first; if no row changed, it inserts instead. insert
     * returns -1 on failure, so the check "> -1" is true only when a row was added.
     */
    public boolean save(AutoConfigDbHelper dbHelper) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(UserInput.COLUMN_ACTIVE, this.isActive());
        values.put(UserInput.COLUMN_EMAIL, this.getEmail());
        values.put(UserInput.COLUMN_TIMESTAMP, this.getTimestamp());
        // first try to update if there, otherwise insert
        return database.update(UserInput.TABLE_NAME, values, UserInput.COLUMN_EMAIL + " = ?", new String[]{this.getEmail()}) > 0
                || database.insert(UserInput.TABLE_NAME, null, values) > -1;
    }

    /**
     * The setters are package-private, so code outside this package can create entries only
     * through addNew.
     */
    void setActive(boolean active) {
        this.active = active;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setTimeStamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    /**
     * Includes every field, including the email, in the returned string.
     */
    @Override
    public String toString() {
        return "UserInput{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", active=" + active +
                ", timestamp=" + timestamp +
                '}';
    }
}
