/*
 * Models one recharge: its date, numeric status, user, amount, plan name and expiration timestamp,
 * plus a canceling flag. The COL_ constants name the columns of the recharge table. Instances move
 * between components as Parcelables, written by writeToParcel and rebuilt through CREATOR by the
 * private Parcel constructor, which reads the fields in the same order. getStatusName turns the
 * stored status into a label for display.
 */
package br.com.nordenia.wifinacidade.vendedor.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.nordenia.androidframework.dominio.GenericEntity;
import br.com.nordenia.wifinacidade.vendedor.R;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

public class Recharge extends GenericEntity<Long> implements Parcelable {

    /**
     * Table and column names for the stored form of a recharge; each COL_ value pairs with the
     * field of matching meaning below, for example COL_EXPIRATION with expiration.
     */
    public static final String TABLE_NAME = "recharge";

    public static final String COL_DATE = "date";
    public static final String COL_STATUS = "status";
    public static final String COL_USER = "user_name";
    public static final String COL_AMOUNT = "amount";
    public static final String COL_PLAN = "plan_name";
    public static final String COL_EXPIRATION = "expiration_timestamp";

    private String date;
    private int status;
    private String user;
    private String amount;
    private String plan;
    /**
     * A long timestamp, while date is kept as a String.
     */
    private long expiration;

    /**
     * Marks a cancel in progress; it is never written to a Parcel, so a copy rebuilt from one
     * always starts at false.
     */
    private boolean canceling = false;

    public Recharge() {
    }

    /**
     * Reads id, date, status, user, amount, plan and expiration in writeToParcel's order; a
     * mismatch would shift every later value.
     */
    private Recharge(Parcel in) {
        setId(in.readLong());
        date = in.readString();
        status = in.readInt();
        user = in.readString();
        amount = in.readString();
        plan = in.readString();
        expiration = in.readLong();
        canceling = false;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public boolean isCanceling() {
        return canceling;
    }

    public void setCanceling(boolean canceling) {
        this.canceling = canceling;
    }

    public static final Creator<Recharge> CREATOR = new Creator<Recharge>() {
        @Override
        public Recharge createFromParcel(Parcel in) {
            return new Recharge(in);
        }

        @Override
        public Recharge[] newArray(int size) {
            return new Recharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor; canceling is not written.
        dest.writeLong(getId());
        dest.writeString(date);
        dest.writeInt(status);
        dest.writeString(user);
        dest.writeString(amount);
        dest.writeString(plan);
        dest.writeLong(expiration);
    }

    /**
     * Maps the numeric status to a localized label: 2 valid, 3 pending, Common.STATUS_CANCELED (4)
     * canceled, 6 removed. Any other value, including 0 on a freshly built
     * Recharge, gives the unknown label.
     */
    public String getStatusName(Context ctx) {
        String name;
        switch (status) {
            case 2:
                name = ctx.getString(R.string.wcv_recharge_status_valid);
                break;
            case 3:
                name = ctx.getString(R.string.wcv_recharge_status_pending);
                break;
            case Common.STATUS_CANCELED:
                name = ctx.getString(R.string.wcv_recharge_status_canceled);
                break;
            case 6:
                name = ctx.getString(R.string.wcv_recharge_status_removed);
                break;
            default:
                name = ctx.getString(R.string.wcv_unknown);
        }
        return name;
    }
}
