/*
 * Creates and manages the local SQLite file with two tables: recharge for recharges and statement
 * for transactions. The tables are defined only by the create statements here. Any version change
 * drops and recreates both tables, so cached rows are lost rather than migrated. clear() uses that
 * same path to empty the database.
 */
package br.com.nordenia.wifinacidade.vendedor.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.nordenia.androidframework.app.App;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "wifi_na_cidade_vendedor.db";
    /**
     * expiration_timestamp defaults to 0 when a row does not set it.
     */
    private static final String RECHARGE_CREATE_QUERY = "CREATE TABLE recharge (_id INTEGER PRIMARY KEY, date TEXT NOT NULL, status INTEGER NOT NULL, user_name TEXT NOT NULL, amount TEXT NOT NULL, plan_name TEXT NOT NULL, expiration_timestamp INTEGER DEFAULT 0);";
    /**
     * commission and recharge_amount may be NULL, while the other columns are required.
     */
    private static final String TRANSACTION_CREATE_QUERY = "CREATE TABLE statement (_id INTEGER PRIMARY KEY, date TEXT NOT NULL, commission TEXT DEFAULT NULL, value TEXT NOT NULL, balance TEXT NOT NULL, type TEXT NOT NULL, recharge_amount TEXT DEFAULT NULL);";

    public DbOpenHelper() {
        // Uses the framework's App context, so this constructor needs no Context argument.
        super(App.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RECHARGE_CREATE_QUERY);
        db.execSQL(TRANSACTION_CREATE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS recharge");
        db.execSQL("DROP TABLE IF EXISTS statement");
        onCreate(db);
    }

    public void clear() {
        // Calling onUpgrade drops and recreates both tables, which gives a quick full wipe. The
        // version numbers are not read there.
        onUpgrade(getWritableDatabase(), 0, 0);
    }
}
