/*
 * Carries a criterion name and an optional list of info strings through an Android Parcel.
 * writeToParcel and the Parcel constructor must use the same order: name, then a presence byte,
 * then the list. The framework rebuilds instances through CREATOR.
 */
package com.quatezo.android.models.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for WinchCriteria
 */
public class WinchCriteria implements Parcelable {

    public String name;

    public List<String> infos;

    public WinchCriteria(){
        super();
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. The flag byte tells a null list from
     * an empty one, so null survives the round trip.
     */
    protected WinchCriteria(Parcel in) {
        name = in.readString();
        if (in.readByte() == 0x01) {
            infos = new ArrayList<>();
            in.readList(infos, String.class.getClassLoader());
        } else {
            infos = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Writes 0 for a null list and 1 followed by the list otherwise, matching the check in the
        // Parcel constructor.
        if (infos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(infos);
        }
    }

    public static final Parcelable.Creator<WinchCriteria> CREATOR = new Parcelable.Creator<WinchCriteria>() {
        @Override
        public WinchCriteria createFromParcel(Parcel in) {
            return new WinchCriteria(in);
        }

        @Override
        public WinchCriteria[] newArray(int size) {
            return new WinchCriteria[size];
        }
    };


}
