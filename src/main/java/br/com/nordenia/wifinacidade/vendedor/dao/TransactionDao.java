/*
 * Stores seller statement transactions in the local SQLite table "statement" and loads them either
 * from that table or from a remote web service, narrowing both to dates that begin with a filter
 * prefix. setFilter must be called before getFromLocal or getFromRemote, since both read mFilter.
 * convertToEntity turns cursor rows back into Transaction objects, insert writes all seven
 * columns, update changes nothing, and getLastBalance reads the balance of the latest-dated row.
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
import br.com.nordenia.wifinacidade.vendedor.domain.Transaction;

import java.util.List;

public class TransactionDao extends GenericDao<Transaction>
{

    /**
     * Date prefix shared by both load paths; a value such as "2015-03" keeps only transactions
     * whose date text starts with it.
     */
    private String mFilter;

    public void setFilter(String date)
    {
        this.mFilter = date;
    }

    public TransactionDao()
    {}

    @Override
    protected String getTableName()
    {
        return "statement";
    }

    @Override
    protected SQLiteOpenHelper getNewInstanceSQLiteOpenHelper()
    {
        return new DbOpenHelper();
    }

    @Override
    public Transaction convertToEntity(Cursor cursor, String[] columns)
    {
        Transaction entity = new Transaction();

        // A non-null columns array reads only the listed fields and ignores unknown names; null
        // reads all seven columns.
        if (columns != null)
        {
            for (String column : columns)
            {
                switch (column)
                {
                case "_id":
                    entity.setId(getLong(cursor, "_id"));
                    break;

                case "date":
                    entity.setDate(getString(cursor, "date"));
                    break;

                case "commission":
                    entity.setCommission(getString(cursor, "commission"));
                    break;
                case "value":
                    entity.setValue(getString(cursor, "value"));
                    break;
                case "balance":
                    entity.setBalance(getString(cursor, "balance"));
                    break;
                case "type":
                    entity.setType(getString(cursor, "type"));
                    break;
                case "recharge_amount":
                    entity.setRechargeAmount(getString(cursor, "recharge_amount"));
                    break;

                default:
                    break;
                }
            }
        }
        else
        {
            entity.setId(getLong(cursor, "_id"));
            entity.setDate(getString(cursor, "date"));
            entity.setCommission(getString(cursor, "commission"));
            entity.setValue(getString(cursor, "value"));
            entity.setBalance(getString(cursor, "balance"));
            entity.setType(getString(cursor, "type"));
            entity.setRechargeAmount(getString(cursor, "recharge_amount"));
        }
        return entity;
    }

    @Override
    public long insert(Transaction entity, SQLiteDatabase db) throws SQLiteException
    {
    	
        ContentValues values = new ContentValues(6);
        values.put("_id", entity.getId());
        values.put("date", entity.getDate());
        values.put("commission", entity.getCommission());
        values.put("value", entity.getValue());
        values.put("balance", entity.getBalance());
        values.put("type", entity.getType());
        values.put("recharge_amount", entity.getRechargeAmount());

        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate _id, and this is turned
        // into an exception so the caller can abort its database transaction.
        long id = db.insert(getTableName(), null, values);

        if (id == -1)
        {
            throw new SQLiteException();
        }
        return id;
    }

    @Override
    public int update(Transaction newEntity, Transaction oldEntity, SQLiteDatabase db) throws SQLiteException
    {
        // Statement rows are never modified here; the method reports zero rows updated.
        return 0;
    }

    @Override
    public List<Transaction> getFromLocal()
    {

        // The LIKE pattern becomes the filter plus "%", so "2015-03" gives "2015-03%"; any % or _
        // inside the filter also act as wildcards.
        String whereClause = String.format("%s LIKE ?", "date");
        String[] whereArgs =
        { String.format("%s%%", mFilter) };
        // Sorts by the date text, newest first, which matches chronological order only when dates
        // are stored in a sortable format.
        String orderBy = String.format("%s desc", "date");

        return getEntities(null, whereClause, whereArgs, null, null, orderBy);
    }

    @Override
    public List<Transaction> getFromRemote(Connection conn)
    {
        // The web service reports success with arg1 == 1 and puts the parsed transactions under
        // the bundle key "list".
        Message msg = new WCWebService().actionListTransactions(App.getContext(), conn);

        // Stays null when there is no message or the call failed, so callers must handle a null
        // result rather than an empty list.
        List<Transaction> entities = null;
        if (msg != null)
        {
            if (msg.arg1 == 1)
            {
                entities = msg.getData().getParcelableArrayList("list");

                // Remove elementos cuja data não começa com o filtro
                for (int i = 0; i < entities.size();)
                {
                    // The index advances only when an item is kept, because removing one shifts
                    // the next into slot i; for [A, B, C] with B removed, C moves to index 1 and
                    // is checked next.
                    if (!entities.get(i).getDate().startsWith(mFilter))
                    {
                        entities.remove(i);
                    }
                    else
                    {
                        i++;
                    }
                }
            }
            // Recycled only after the list has been taken from the bundle.
            msg.recycle();
        }
        return entities;
    }

    public String getLastBalance()
    {
        // Reads at most one row, the one with the greatest date text; if several rows share that
        // date, which balance is returned is not defined.
        Cursor cursor = mDatabase.query(getTableName(), new String[]
        { "balance" }, null, null, null, null, "date DESC", "1");

        // Remains null when the table is empty.
        String lastBalance = null;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                lastBalance = getString(cursor, "balance");
            }
            cursor.close();
        }
        return lastBalance;
    }

}
