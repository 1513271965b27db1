/*
 * Holds a plan's id, name and amount so it can travel between Android components as a Parcelable.
 * writeToParcel writes the id, name and amount in that order, and CREATOR rebuilds the plan
 * through the private Parcel constructor, which reads them back in the same order.
 */
package br.com.nordenia.wifinacidade.vendedor.domain;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.nordenia.androidframework.dominio.GenericEntity;

public class Plan extends GenericEntity<Long> implements Parcelable {

    private String name;
    private String amount;

    public Plan() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misaligns every later field.
     */
    private Plan(Parcel in) {
        setId(in.readLong());
        name = in.readString();
        amount = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }


    public static final Creator<Plan> CREATOR = new Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(name);
        dest.writeString(amount);
    }
}
