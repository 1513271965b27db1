/*
 * Keeps Recharge rows in the local recharge table and fetches recharges from the web service for
 * the GenericDao base class. insert writes a whole row, replacing any row with the same _id.
 * update writes only the columns that differ between the old and new objects. convertToEntity
 * builds a Recharge from a cursor, either from every column or only from the requested ones. The
 * database comes from a new DbOpenHelper, and the remote list comes from WCWebService.
 */
package br.com.nordenia.wifinacidade.vendedor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Message;

import br.com.nordenia.androidframework.app.App;
import br.com.nordenia.androidframework.dao.GenericDao;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;

import java.util.ArrayList;
import java.util.List;

public class RechargeDao extends GenericDao<Recharge> {
    @Override
    protected String getTableName() {
        return Recharge.TABLE_NAME;
    }

    @Override
    public long insert(Recharge recharge, SQLiteDatabase db) throws SQLiteException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", recharge.getId());
        contentValues.put(Recharge.COL_DATE, recharge.getDate());
        contentValues.put(Recharge.COL_STATUS, recharge.getStatus());
        contentValues.put(Recharge.COL_USER, recharge.getUser());
        contentValues.put(Recharge.COL_AMOUNT, recharge.getAmount());
        contentValues.put(Recharge.COL_PLAN, recharge.getPlan());
        contentValues.put(Recharge.COL_EXPIRATION, recharge.getExpiration());

        long id = db.replace(Recharge.TABLE_NAME, null, contentValues);

        if (id == -1) {
            throw new SQLiteException();
        }

        return id;
    }

    @Override
    public int update(Recharge objectNew, Recharge objectOld, SQLiteDatabase db) throws SQLiteException {
        ContentValues values = new ContentValues();
        if (Util.isNotEquals(objectOld.getDate(), objectNew.getDate())) {
            values.put(Recharge.COL_DATE, objectNew.getDate());
        }
        if (Util.isNotEquals(objectOld.getStatus(), objectNew.getStatus())) {
            values.put(Recharge.COL_STATUS, objectNew.getStatus());
        }
        if (Util.isNotEquals(objectOld.getUser(), objectNew.getUser())) {
            values.put(Recharge.COL_USER, objectNew.getUser());
        }
        if (Util.isNotEquals(objectOld.getAmount(), objectNew.getAmount())) {
            values.put(Recharge.COL_AMOUNT, objectNew.getAmount());
        }
        if (Util.isNotEquals(objectOld.getPlan(), objectNew.getPlan())) {
            values.put(Recharge.COL_PLAN, objectNew.getPlan());
        }
        // Expiration is a primitive long and is compared with != directly, while the other fields
        // go through Util.isNotEquals.
        if (objectOld.getExpiration() != objectNew.getExpiration()) {
            values.put(Recharge.COL_EXPIRATION, objectNew.getExpiration());
        }

        int result = values.size();
        if (result > 0) {
            result = db.update(getTableName(), values, String.format("%s = ?", "_id"),
                    new String[]{String.valueOf(objectOld.getId())});
        }
        return result;
    }

    @Override
    public Recharge convertToEntity(Cursor cursor, String[] columns) {
        Recharge recharge = new Recharge();
        if (columns != null) {
            for (String column : columns) {
                switch (column) {
                    case "_id":
                        recharge.setId(getLong(cursor, "_id"));
                        break;
                    case Recharge.COL_DATE:
                        recharge.setDate(getString(cursor, Recharge.COL_DATE));
                        break;
                    case Recharge.COL_STATUS:
                        recharge.setStatus(getInt(cursor, Recharge.COL_STATUS));
                        break;
                    case Recharge.COL_USER:
                        recharge.setUser(getString(cursor, Recharge.COL_USER));
                        break;
                    case Recharge.COL_AMOUNT:
                        recharge.setAmount(getString(cursor, Recharge.COL_AMOUNT));
                        break;
                    case Recharge.COL_PLAN:
                        recharge.setPlan(getString(cursor, Recharge.COL_PLAN));
                        break;
                    case Recharge.COL_EXPIRATION:
                        recharge.setExpiration(getLong(cursor, Recharge.COL_EXPIRATION));
                        break;
                }
            }
        } else {
            recharge.setId(getLong(cursor, "_id"));
            recharge.setDate(getString(cursor, Recharge.COL_DATE));
            recharge.setStatus(getInt(cursor, Recharge.COL_STATUS));
            recharge.setUser(getString(cursor, Recharge.COL_USER));
            recharge.setAmount(getString(cursor, Recharge.COL_AMOUNT));
            recharge.setPlan(getString(cursor, Recharge.COL_PLAN));
            recharge.setExpiration(getLong(cursor, Recharge.COL_EXPIRATION));
        }
        return recharge;
    }

    @Override
    public List<Recharge> getFromLocal() {
        return findAll(false, new String[]{Recharge.COL_DATE});
    }

    @Override
    public List<Recharge> getFromRemote(Connection connection) {
        // The service reply arrives as a Message: arg1 equal to 1 marks success, and the list is
        // stored under the "list" key in its data Bundle.
        Message message = new WCWebService().actionListRecharge(App.getContext(), connection);

        ArrayList<Recharge> recharges = null;
        if (message != null) {
            if (message.arg1 == 1) {
                recharges = message.getData().getParcelableArrayList("list");
            }
            // The list has already been taken out of the Bundle, so the message can be recycled.
            message.recycle();
        }
        // Null when the call returns no message or arg1 is not 1, so callers must handle null as
        // well as an empty list.
        return recharges;
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DbOpenHelper();
    }
}
