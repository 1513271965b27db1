/*
 * Carries one statement entry, with every amount, the date and the type held as strings exactly as
 * they were set, and lets Android flatten it into a Parcel and rebuild it through CREATOR.
 * writeToParcel and the private Parcel constructor share one order: the inherited id, then date,
 * commission, value, balance, type and rechargeAmount. Any field added must go at the same place
 * in both.
 */
package br.com.nordenia.wifinacidade.vendedor.domain;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.nordenia.androidframework.dominio.GenericEntity;

/**
 * One entry of the vendor's statement; rechargeAmount is set for recharges and their cancels only.
 */
public class Transaction extends GenericEntity<Long> implements Parcelable {

    private String date;
    private String commission;
    private String value;
    private String balance;
    private String type;
    private String rechargeAmount;

    public Transaction() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private Transaction(Parcel in) {
        setId(in.readLong());
        date = in.readString();
        commission = in.readString();
        value = in.readString();
        balance = in.readString();
        type = in.readString();
        // A null rechargeAmount is written and read back as null, so entries without one keep that
        // state after the round trip.
        rechargeAmount = in.readString();
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCommission() {
        return commission;
    }

    public void setCommission(String commission) {
        this.commission = commission;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRechargeAmount() {
        return rechargeAmount;
    }

    public void setRechargeAmount(String rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    /**
     * Android looks up this field under the name CREATOR; newArray leaves every slot null.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, as no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written as a primitive long, so the rebuilt entry always has a non-null id.
        dest.writeLong(getId());
        dest.writeString(date);
        dest.writeString(commission);
        dest.writeString(value);
        dest.writeString(balance);
        dest.writeString(type);
        dest.writeString(rechargeAmount);
    }
}
