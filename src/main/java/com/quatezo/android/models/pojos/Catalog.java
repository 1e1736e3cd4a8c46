/*
 * Describes one catalog: its validity window, identifiers, cover data, unread flag and sync
 * progress. Catalogs sort newest-first through compareTo and can be passed between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must always be changed together. Each nullable boxed field
 * travels with a leading presence byte.
 */
package com.quatezo.android.models.pojos;

import android.os.Parcel;
import android.os.Parcelable;

public class Catalog implements Comparable<Catalog>, Parcelable {

    /**
     * Rebuilds instances from a Parcel through the protected constructor; newArray gives a typed
     * array of nulls for the framework to fill.
     */
    public static final Creator<Catalog> CREATOR = new Creator<Catalog>() {
        @Override
        public Catalog createFromParcel(Parcel in) {
            return new Catalog(in);
        }

        @Override
        public Catalog[] newArray(int size) {
            return new Catalog[size];
        }
    };

    /**
     * Nullable; writeToParcel sends 0x00 alone for null, or 0x01 followed by the long.
     */
    public Long _id;

    /**
     * Timestamp of the validity period.
     */
    public long startDate;

    /**
     * Timestamp of the validity period.
     */
    public long endDate;

    public String label;

    public String md5;

    public String code;

    public int type;

    public String link;

    /**
     * Is the catalog already been opened by user once.
     */
    public boolean isUnread;

    /**
     * Catalog path contains path of catalog images.
     */
    public String path;

    /**
     * Number of products in this catalog.
     */
    public int nbProducts;

    /**
     * Title of the cover image.
     */
    public String title;

    /**
     * URL of the cover image.
     */
    public String cover;

    /**
     * Relative progress to report when syncing this Catalog.
     */
    public Integer syncProgress;

    /**
     * Orders catalogs by descending startDate: for 200 against 100, Long.compareTo gives 1 and the
     * negation gives -1, so the later catalog sorts first. Equal start dates compare as 0.
     */
    @Override
    public int compareTo(Catalog another) {
        return 0 - Long.valueOf(startDate).compareTo(another.startDate);
    }

    public Catalog() {
    }

    /**
     * Must mirror writeToParcel field for field: type, nbProducts and isUnread come after the
     * strings rather than in declaration order, and any mismatch would shift every later read into
     * the wrong field.
     */
    protected Catalog(Parcel in) {
        _id = in.readByte() == 0x00 ? null : in.readLong();
        startDate = in.readLong();
        endDate = in.readLong();
        label = in.readString();
        md5 = in.readString();
        code = in.readString();
        link = in.readString();
        path = in.readString();
        title = in.readString();
        cover = in.readString();
        type = in.readInt();
        nbProducts = in.readInt();
        isUnread = in.readByte() != 0x00;
        // syncProgress stays null unless the presence byte is non-zero; only then is the int read.
        syncProgress = in.readByte() == 0x00 ? null : in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (_id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(_id);
        }
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeString(label);
        dest.writeString(md5);
        dest.writeString(code);
        dest.writeString(link);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeInt(type);
        dest.writeInt(nbProducts);
        // isUnread is stored as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isUnread ? 0x01 : 0x00));
        if (syncProgress == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(syncProgress);
        }
    }
}
