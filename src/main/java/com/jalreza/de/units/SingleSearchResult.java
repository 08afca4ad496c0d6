/*
 * A parcelable search hit holding an id, a code, HTML-unescaped text, a description and a weight.
 * Ordering compares codes numerically after stripping separators and certain letters and padding
 * them to eight digits. Equality and hashing use only resultId, so two hits can compare as 0 yet
 * be unequal. The parcel constructor reads fields in the same order writeToParcel writes them.
 */
package com.jalreza.de.units;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import org.apache.commons.lang.StringEscapeUtils;

public class SingleSearchResult implements Parcelable, Comparable, Comparator {
    public int resultId;
    public String code;
    public String normalizedText;
    public String description;
    public Integer weight;

    public SingleSearchResult() {
    }

    public SingleSearchResult(int resultId, String code, String text, String description, Integer weight) {
        this.resultId = resultId;
        this.code = code;
        // unescapeHtml turns entities such as &amp; back into their characters.
        this.normalizedText = StringEscapeUtils.unescapeHtml(text);
        this.description = description;
        this.weight = weight;
    }


    @Override
    public int compareTo(Object another) {
        // Strips "-", "B", ".", "V", "S" and "M", and what remains must be digits that fit an int,
        // otherwise NumberFormatException is thrown. For example, "B-12.3" becomes 123.
        int t = Integer.parseInt(
                code.replace("-", "")
                        .replace("B", "")
                        .replace(".", "")
                        .replace("V", "")
                        .replace("S", "")
                        .replace("M", ""));
        int b = Integer.parseInt(
                ((SingleSearchResult) another).code.replace("-", "")
                        .replace("B", "")
                        .replace(".", "")
                        .replace("V", "")
                        .replace("S", "")
                        .replace("M", ""));
        // pad shorter codes to eight digits before comparing
        if (t < 10000000) {
            // Example: 123 becomes "1230000000", and its first eight characters give 12300000.
            // This makes "12" and "120" both 12000000, so they compare as equal.
            t = Integer.parseInt((t + "0000000").substring(0, 8));
        }
        if (b < 10000000) {
            b = Integer.parseInt((b + "0000000").substring(0, 8));
        }
        if (t > b) {
            return 1;
        } else if (t < b) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {

        // Delegates to o1's compareTo, so both objects must be SingleSearchResult instances.
        return ((SingleSearchResult) o1).compareTo(o2);
    }

    public SingleSearchResult(Parcel in) {
        resultId = in.readInt();
        code = in.readString();
        normalizedText = in.readString();
        description = in.readString();
        // readValue pairs with writeValue and keeps a null weight as null.
        weight = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so hits with the same id but a different code or text are equal.
        return o instanceof SingleSearchResult && ((SingleSearchResult)o).resultId == this.resultId;
    }

    @Override
    public int hashCode() {
        // Depends only on resultId, which keeps it consistent with equals.
        return resultId * 7 * 13;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultId);
        dest.writeString(code);
        dest.writeString(normalizedText);
        dest.writeString(description);
        dest.writeValue(weight);
    }

    /**
     * Rebuilds instances through the parcel constructor, so its read order must match
     * writeToParcel.
     */
    public static final Creator<SingleSearchResult> CREATOR = new Creator<SingleSearchResult>() {
        public SingleSearchResult createFromParcel(Parcel in) {
            return new SingleSearchResult(in);
        }

        public SingleSearchResult[] newArray(int size) {
            return new SingleSearchResult[size];
        }
    };
}
