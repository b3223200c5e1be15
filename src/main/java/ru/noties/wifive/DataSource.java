/*
 * Single shared access point to the SQLite chat table. Callers bracket their use with
 * openDataBaseConnection and closeDataBaseConnection; a counter opens the database on the first
 * open call and closes it when the count returns to zero, so several components can share one
 * connection. Reads go through getAllRowsIds and getRowById, writes through addMessage, and
 * clearMainTable empties the chat by dropping and recreating the table. The nested helper holds
 * the schema and column names that callers rely on for column positions.
 */
package ru.noties.wifive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DataSource {

    /**
     * Number of open requests not yet matched by a close; only the 0→1 and 1→0 transitions open or
     * close the database.
     */
    private AtomicInteger mConnectionsCount = new AtomicInteger();

    private SQLiteDatabase db;

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation in
     * Java is thread-safe, so exactly one instance is created without locking.
     */
    private static class DataSourceHolder {
        public static final DataSource INSTANCE = new DataSource();
    }

    private DataSource() {

    }

    public static DataSource getInstance() {
        return DataSourceHolder.INSTANCE;
    }

    public void openDataBaseConnection(Context context) {
        // Only the first caller opens the database; later callers reuse the open handle until
        // every one has closed.
        if (mConnectionsCount.incrementAndGet() == 1) {
            open(context);
        }
    }

    public void closeDataBaseConnection() {
        // The database closes only when the last user releases it; db keeps the closed handle, so
        // methods called after that operate on a closed database.
        if (mConnectionsCount.decrementAndGet() == 0) {
            close();
        }
    }

    private void open(Context context) {

        final DataSourceOpenHelper opener = new DataSourceOpenHelper(context);

        try {
            db = opener.getWritableDatabase();
        } catch (SQLiteException e) {
            // An open failure is turned into an unchecked exception, so the caller's component
            // crashes instead of continuing without a database.
            throw new RuntimeException("Couldn't get writable database, error: " + e);
        }

    }

    private void close() {
        db.close();
    }

    /**
     * Drop and recreate run in one transaction, so either both apply or neither does.
     */
    public void clearMainTable() {

        db.beginTransaction();

        try {
            db.execSQL("DROP TABLE IF EXISTS '" + DataSourceOpenHelper.TABLE_CHAT + "'");
            db.execSQL(DataSourceOpenHelper.CREATE_TABLE_CHAT);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Selects only _id with no ORDER BY, so SQLite does not guarantee the row order.
     */
    public Cursor getAllRowsIds() {

        final String table = DataSourceOpenHelper.TABLE_CHAT;
        final String[] columns = new String[] { DataSourceOpenHelper.CHAT_ID };
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;

        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

    }

    /**
     * Passes the id as a bound argument and selects every column, giving a cursor with at most one
     * row since _id is the primary key.
     */
    public Cursor getRowById(long id) {

        final String table = DataSourceOpenHelper.TABLE_CHAT;
        final String[] columns = null;
        final String selection = DataSourceOpenHelper.CHAT_ID + " = ?";
        final String[] selectionArgs = new String[] { Long.toString(id) };
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;

        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

    }

    public void addMessage(String senderIp, String senderName, String message, long time) {

        final ContentValues cv = new ContentValues();
        cv.put(DataSourceOpenHelper.CHAT_SENDER_IP, senderIp);
        cv.put(DataSourceOpenHelper.CHAT_SENDER_NAME, senderName);
        cv.put(DataSourceOpenHelper.CHAT_MESSAGE, message);
        cv.put(DataSourceOpenHelper.CHAT_TIME, time);
        // All four columns are NOT NULL, so a null argument makes insert fail;
        // SQLiteDatabase.insert reports this by returning -1 rather than throwing.
        db.insert(DataSourceOpenHelper.TABLE_CHAT, null, cv);

    }

    public static class DataSourceOpenHelper extends SQLiteOpenHelper {

        public static final int DB_VERSION = 1;
        public static final String DB_NAME = "wifive_database";

        public static final String TABLE_CHAT = "chat";
        public static final String CHAT_ID = "_id";
        public static final String CHAT_SENDER_IP = "sender_ip";
        public static final String CHAT_SENDER_NAME = "sender_name";
        public static final String CHAT_MESSAGE = "message";
        public static final String CHAT_TIME = "time";

        /**
         * Column order here fixes the cursor indexes that readers use when they select every
         * column.
         */
        public static final String CREATE_TABLE_CHAT =
                "create table " + TABLE_CHAT + " (" +
                        CHAT_ID + " integer primary key autoincrement, " +
                        CHAT_SENDER_IP + " text not null, " +
                        CHAT_SENDER_NAME + " text not null, " +
                        CHAT_MESSAGE + " text not null, " +
                        CHAT_TIME + " integer not null" +
                        ");";

        public DataSourceOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_CHAT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // yet do nothing
        }

    }

}
