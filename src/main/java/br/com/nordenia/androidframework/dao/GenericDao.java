package br.com.nordenia.androidframework.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.nordenia.androidframework.dominio.GenericEntity;
import br.com.nordenia.androidframework.net.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Table access for one entity type, keyed by the _id column. open() must come before any query.
 */
public abstract class GenericDao<T> {

    protected SQLiteDatabase mDatabase;
    private SQLiteOpenHelper mHelper;

    protected abstract String getTableName();

    protected abstract SQLiteOpenHelper getNewInstanceSQLiteOpenHelper();

    public abstract long insert(T entity, SQLiteDatabase db) throws SQLiteException;

    public abstract int update(T objectNew, T objectOld, SQLiteDatabase db) throws SQLiteException;

    public abstract T convertToEntity(Cursor cursor, String[] columns);

    public abstract List<T> getFromLocal();

    public abstract List<T> getFromRemote(Connection connection);

    public GenericDao<T> open() {
        mHelper = getNewInstanceSQLiteOpenHelper();
        mDatabase = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mHelper.close();
    }

    public long insert(T entity) throws SQLiteException {
        return insert(entity, mDatabase);
    }

    /**
     * Inserts an entity whose id is not stored yet, otherwise updates the stored row with it.
     */
    public void save(T entity) throws SQLiteException {
        T old = findById(((GenericEntity<?>) entity).getId());
        if (old == null) {
            insert(entity, mDatabase);
        } else {
            update(entity, old, mDatabase);
        }
    }

    public T findById(Object id) {
        List<T> list = getEntities(null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Whole rows ordered by the given columns, ascending or descending.
     */
    public List<T> findAll(boolean ascending, String[] orderColumns) {
        StringBuilder orderBy = new StringBuilder();
        for (String column : orderColumns) {
            if (orderBy.length() > 0) {
                orderBy.append(", ");
            }
            orderBy.append(column).append(ascending ? " ASC" : " DESC");
        }
        return getEntities(null, null, null, null, null, orderBy.toString());
    }

    /**
     * Starts loading the local rows and, unless onlyLocal, the remote ones (see LoadDataTask).
     */
    public LoadDataTask<T> findAll(LoadDataTask.LoadListener<T> listener, boolean onlyLocal) {
        LoadDataTask<T> task = new LoadDataTask<>(this, listener, onlyLocal);
        new Thread(task).start();
        return task;
    }

    protected List<T> getEntities(String[] columns, String selection, String[] selectionArgs,
                                  String groupBy, String having, String orderBy) {
        ArrayList<T> entities = new ArrayList<>();
        Cursor cursor = mDatabase.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
        while (cursor.moveToNext()) {
            entities.add(convertToEntity(cursor, columns));
        }
        cursor.close();
        return entities;
    }

    protected long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    protected String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }
}
