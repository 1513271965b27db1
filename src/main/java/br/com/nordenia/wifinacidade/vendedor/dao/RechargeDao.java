package br.com.nordenia.wifinacidade.vendedor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Message;

import br.com.nordenia.androidframework.app.App;
import br.com.nordenia.androidframework.dao.GenericDao;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps Recharge objects to the recharge table and fetches the remote list.
 */
public class RechargeDao extends GenericDao<Recharge> {
    @Override
    protected String getTableName() {
        return "recharge";
    }

    @Override
    public long insert(Recharge recharge, SQLiteDatabase db) throws SQLiteException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", recharge.getId());
        contentValues.put("date", recharge.getDate());
        contentValues.put("status", recharge.getStatus());
        contentValues.put("user_name", recharge.getUser());
        contentValues.put("amount", recharge.getAmount());
        contentValues.put("plan_name", recharge.getPlan());
        contentValues.put("expiration_timestamp", recharge.getExpiration());

        // replace inserts, or overwrites the row that already has this _id; SQLite returns -1 on
        // failure, which is turned into an exception.
        long id = db.replace("recharge", null, contentValues);

        if (id == -1) {
            throw new SQLiteException();
        }

        return id;
    }

    @Override
    public int update(Recharge objectNew, Recharge objectOld, SQLiteDatabase db) throws SQLiteException {
        // Only columns whose values differ are written; the row is matched by the old object's id,
        // so an id change is never written.
        ContentValues values = new ContentValues();
        if (Util.isNotEquals(objectOld.getDate(), objectNew.getDate())) {
            values.put("date", objectNew.getDate());
        }
        if (Util.isNotEquals(objectOld.getStatus(), objectNew.getStatus())) {
            values.put("status", objectNew.getStatus());
        }
        if (Util.isNotEquals(objectOld.getUser(), objectNew.getUser())) {
            values.put("user_name", objectNew.getUser());
        }
        if (Util.isNotEquals(objectOld.getAmount(), objectNew.getAmount())) {
            values.put("amount", objectNew.getAmount());
        }
        if (Util.isNotEquals(objectOld.getPlan(), objectNew.getPlan())) {
            values.put("plan_name", objectNew.getPlan());
        }
        // Expiration is a primitive long, so it is compared directly.
        if (objectOld.getExpiration() != objectNew.getExpiration()) {
            values.put("expiration_timestamp", objectNew.getExpiration());
        }

        // With no changed column, no query runs and 0 is returned; otherwise the result is the
        // number of rows updated.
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
        // With a projection only the listed columns are read and unknown names are ignored; other
        // fields keep their defaults. A null projection reads every column.
        if (columns != null) {
            for (String column : columns) {
                switch (column) {
                    case "_id":
                        recharge.setId(getLong(cursor, "_id"));
                        break;
                    case "date":
                        recharge.setDate(getString(cursor, "date"));
                        break;
                    case "status":
                        recharge.setStatus(getInt(cursor, "status"));
                        break;
                    case "user_name":
                        recharge.setUser(getString(cursor, "user_name"));
                        break;
                    case "amount":
                        recharge.setAmount(getString(cursor, "amount"));
                        break;
                    case "plan_name":
                        recharge.setPlan(getString(cursor, "plan_name"));
                        break;
                    case "expiration_timestamp":
                        recharge.setExpiration(getLong(cursor, "expiration_timestamp"));
                        break;
                }
            }
        } else {
            recharge.setId(getLong(cursor, "_id"));
            recharge.setDate(getString(cursor, "date"));
            recharge.setStatus(getInt(cursor, "status"));
            recharge.setUser(getString(cursor, "user_name"));
            recharge.setAmount(getString(cursor, "amount"));
            recharge.setPlan(getString(cursor, "plan_name"));
            recharge.setExpiration(getLong(cursor, "expiration_timestamp"));
        }
        return recharge;
    }

    @Override
    public List<Recharge> getFromLocal() {
        return findAll(false, new String[]{"date"});
    }

    @Override
    public List<Recharge> getFromRemote(Connection connection) {
        WCWebService service = new WCWebService();
        Message message = service.actionListRecharge(App.getContext(), connection);

        ArrayList<Recharge> recharges = null;
        if (message != null) {
            // arg1 of 1 marks success, with the list under the "list" key; any other value, or a
            // null message, gives null rather than an empty list.
            if (message.arg1 == 1) {
                Bundle data = message.getData();
                recharges = data.getParcelableArrayList("list");
            }
            // The message is recycled only after its data has been read.
            message.recycle();
        }
        return recharges;
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper() {
        return new DbOpenHelper();
    }
}
