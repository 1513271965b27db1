/*
 * Carries one overdue bill as a payer id plus four display strings, and lets Android flatten it
 * into a Parcel and rebuild it from one through CREATOR. writeToParcel and the private Parcel
 * constructor must keep one field order: the inherited id first, then payerId, payerName, date,
 * value and description. A field added in one place must be added at the same position in the
 * other, or every later field is read from the wrong slot.
 */
package br.com.nordenia.wifinacidade.vendedor.domain;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.nordenia.androidframework.dominio.GenericEntity;

/**
 * A client's overdue equipment bill.
 */
public class Bill extends GenericEntity<Long> implements Parcelable {

    private long payerId;
    private String payerName;
    private String date;
    private String value;
    private String description;

    public Bill() {
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private Bill(Parcel in) {
        // The id is read as a primitive long, so a rebuilt Bill always has a non-null id.
        setId(in.readLong());
        payerId = in.readLong();
        payerName = in.readString();
        date = in.readString();
        value = in.readString();
        description = in.readString();
    }

    public long getPayerId() {
        return payerId;
    }

    public void setPayerId(long payerId) {
        this.payerId = payerId;
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Android looks up this public static field by the name CREATOR when unparceling; newArray
     * only allocates, so its slots start out null.
     */
    public static final Creator<Bill> CREATOR = new Creator<Bill>() {
        @Override
        public Bill createFromParcel(Parcel in) {
            return new Bill(in);
        }

        @Override
        public Bill[] newArray(int size) {
            return new Bill[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because none of the written fields is a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeLong(payerId);
        // writeString accepts null and readString gives null back, so unset text fields survive
        // the round trip.
        dest.writeString(payerName);
        dest.writeString(date);
        dest.writeString(value);
        dest.writeString(description);
    }
}
