/*
 * Represents one catalog product, read from JSON under short keys and passed between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. Each nullable Long or Integer travels as a flag byte: 0x00 for null,
 * or 0x01 followed by the value. The criterias list uses the same flag. getUrlImages builds image
 * URLs from the image field and a Catalog's path. Without those it falls back to the EAN, and
 * without an EAN to an empty array.
 */
package com.quatezo.android.models.pojos;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quatezo.android.util.ImageUrls;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Product implements Parcelable {

    /**
     * Rebuilds products from a Parcel via the protected constructor; newArray returns an array of
     * nulls for the framework to fill.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Nullable, like every boxed id and price here, so a missing value stays null rather than 0
     * through both JSON and parcel.
     */
    @JsonProperty("cr")
    public Long _id;

    /**
     * The catalog this product is related to.
     */
    public Long catalogId;

    /**
     * The page this product is related to. This page is located into catalog with id = catalogId.
     */
    public Long pageId;

    public Long rayonId;

    @JsonProperty("op")
    public String catalogCode;

    /**
     * Primitive, so it is 0 when unset and is always parceled as a plain int.
     */
    public int pageNumber;

    /**
     * retail price
     */
    @JsonProperty("pr")
    public Integer price;

    @JsonProperty("pc")
    public Integer priceCrossed;

    // product name
    @JsonProperty("la")
    public String label;

    // product second name
    @JsonProperty("de")
    public String description;

    @JsonProperty("pa")
    public String packaging;

    @JsonProperty("me")
    public String mention;

    @JsonProperty("te")
    public Integer ticketEuro;

    @JsonProperty("tp")
    public Integer ticketPercent;

    @JsonProperty("be")
    public Integer reductionEuro;

    @JsonProperty("bp")
    public Integer reductionPercent;

    @JsonProperty("im")
    public String image;

    @JsonProperty("pbc")
    public Integer priceBeforeCoupon;

    @JsonProperty("lo")
    public Integer lowerPrice;

    @JsonProperty("codelec")
    public String codelec;

    @JsonProperty("vid")
    public String video;

    // technical specification
    @JsonProperty("ts")
    public String technicalSpecification;

    @JsonProperty("ean")
    public String ean;

    /**
     * univers and rayon are primitive ints and are parceled without a flag byte, right after
     * label.
     */
    @JsonProperty("un")
    public int univers;

    @JsonProperty("or")
    public String origin;

    @JsonProperty("co")
    public String color;

    @JsonProperty("cl")
    public String catalogVersion;

    @JsonProperty("svd")
    public String startDate;

    @JsonProperty("evd")
    public String endDate;

    @JsonProperty("ra")
    public int rayon;

    /**
     * Ecotax
     */
    @JsonProperty("et")
    public Integer ecoTax;
    @JsonProperty("ca")
    public String category;

    public transient String brand;

    public transient String weight;

    /**
     * The parcel keeps null and an empty list apart: a flag byte of 0 means null, and 1 means a
     * list follows.
     */
    public transient List<WinchCriteria> criterias;

    public Product() {
    }

    /**
     * Must match writeToParcel step for step. The order differs from declaration order: pageNumber
     * comes before catalogCode, and category before price. Adding a field at one end only would
     * shift every later read into the wrong field.
     */
    protected Product(Parcel in) {
        // Each ternary reads the flag byte first and reads the value only when the flag is
        // non-zero.
        _id = in.readByte() == 0x00 ? null : in.readLong();
        catalogId = in.readByte() == 0x00 ? null : in.readLong();
        pageId = in.readByte() == 0x00 ? null : in.readLong();
        rayonId = in.readByte() == 0x00 ? null : in.readLong();
        pageNumber = in.readInt();
        catalogCode = in.readString();
        label = in.readString();
        univers = in.readInt();
        rayon = in.readInt();
        description = in.readString();
        category = in.readString();
        price = in.readByte() == 0x00 ? null : in.readInt();
        priceBeforeCoupon = in.readByte() == 0x00 ? null : in.readInt();
        priceCrossed = in.readByte() == 0x00 ? null : in.readInt();
        reductionEuro = in.readByte() == 0x00 ? null : in.readInt();
        reductionPercent = in.readByte() == 0x00 ? null : in.readInt();
        ticketEuro = in.readByte() == 0x00 ? null : in.readInt();
        ticketPercent = in.readByte() == 0x00 ? null : in.readInt();
        ecoTax = in.readByte() == 0x00 ? null : in.readInt();
        image = in.readString();
        origin = in.readString();
        mention = in.readString();
        packaging = in.readString();
        lowerPrice = in.readByte() == 0x00 ? null : in.readInt();
        color = in.readString();
        catalogVersion = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        codelec = in.readString();
        ean = in.readString();
        video = in.readString();
        technicalSpecification = in.readString();
        brand = in.readString();
        weight = in.readString();
        // The list is created before readList fills it, using the WinchCriteria class loader to
        // rebuild the elements.
        if (in.readByte() == 0x01) {
            criterias = new ArrayList<>();
            in.readList(criterias, WinchCriteria.class.getClassLoader());
        } else {
            criterias = null;
        }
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
        if (catalogId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(catalogId);
        }
        if (pageId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(pageId);
        }
        if (rayonId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(rayonId);
        }
        dest.writeInt(pageNumber);
        dest.writeString(catalogCode);
        dest.writeString(label);
        dest.writeInt(univers);
        dest.writeInt(rayon);
        dest.writeString(description);
        dest.writeString(category);
        // Every nullable price field follows the same pattern: flag 0 alone for null, or flag 1
        // then the int, so 250 is written as 1 then 250.
        if (price == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(price);
        }
        if (priceBeforeCoupon == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(priceBeforeCoupon);
        }
        if (priceCrossed == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(priceCrossed);
        }
        if (reductionEuro == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(reductionEuro);
        }
        if (reductionPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(reductionPercent);
        }
        if (ticketEuro == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(ticketEuro);
        }
        if (ticketPercent == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(ticketPercent);
        }
        if (ecoTax == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(ecoTax);
        }
        dest.writeString(image);
        dest.writeString(origin);
        dest.writeString(mention);
        dest.writeString(packaging);
        if (lowerPrice == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(lowerPrice);
        }
        dest.writeString(color);
        dest.writeString(catalogVersion);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(codelec);
        dest.writeString(ean);
        dest.writeString(video);
        dest.writeString(technicalSpecification);
        dest.writeString(brand);
        dest.writeString(weight);
        // A null list is sent as a lone 0; otherwise 1 then writeList, which is what readList on
        // the reading side expects.
        if (criterias == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(criterias);
        }
    }

    /**
     * Splits image on bare commas, so "a.jpg,b.jpg" gives two names. Unlike getUrlImages, it
     * expects image to be non-null and builds no URLs.
     */
    public String[] getImages() {
        return image.split(",");
    }

    /**
     * Returns display URLs for the product: one per image name when both an image list and a
     * catalog are present, otherwise one URL from the EAN, otherwise an empty array. The result is
     * never null.
     */
    public String[] getUrlImages(Catalog productCatalog) {
        String[] images;

        if (!TextUtils.isEmpty(this.image) && productCatalog != null) {
            // Here the separator is a comma plus a space: "a.jpg, b.jpg" gives "a.jpg" and
            // "b.jpg". Each name is passed with the catalog path to ImageUrls.getProductUrl and
            // replaced in place.
            images = this.image.split(", ");
            for (int i = 0; i < images.length; i++) {
                images[i] = ImageUrls.getProductUrl(productCatalog.path, images[i]);
            }
        } else if (!TextUtils.isEmpty(this.ean)) {
            // Without a catalog or image names, a non-empty EAN yields a single URL from
            // ImageUrls.getProductByEanUrl.
            images = new String[]{ImageUrls.getProductByEanUrl(this.ean)};
        } else {
            // With neither source the result is a zero-length array, and the product id is logged
            // at info level.
            images = new String[0];
            Log.i("ProductImage", "No image available for this product : " + this._id);
        }

        return images;
    }
}
