/*
 * Holds a single integer "index" for a page-link item. The no-arg constructor sets it to -1, so
 * Parse leaves -1 when the key is missing. writeToParcel and loadFromParcel move it as one int.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataPageLink extends ExtraData {
	/* EXTRA DATA JSON keys */
	public Integer index;

	// ----------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------
	public ExtraDataPageLink() {
		super();
		// -1 is the value that stays in place when the JSON has no "index" key.
		index = -1;
	}
	
	public ExtraDataPageLink(Parcel in) {
        super();
        this.loadFromParcel(in);
    }
	
	// ----------------------------------------------------------------------
    // OVERRIDE INTERFACE
    // ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataPageLink Parse(JSONObject obj) {
		ExtraDataPageLink ed = new ExtraDataPageLink();
		try {
			// A non-integer "index" makes getInt throw, so Parse returns null instead of keeping
			// -1.
			if (obj.has("index"))
				ed.index = obj.getInt("index");
		} catch (Exception e) {
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Pagelink;
	}

	// ----------------------------------------------------------------------
    // PARCELABLE
    // ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(Parcel par) {
		// The Parcel constructor does not set the -1 default, because this read supplies the
		// value.
		index = par.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// index is unboxed here, so it must be non-null when the object is written.
		dest.writeInt(index);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	// ----------------------------------------------------------------------
    // CREATOR
    // ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataPageLink> CREATOR = new Parcelable.Creator<ExtraDataPageLink>() {
        public ExtraDataPageLink createFromParcel(Parcel in) {
            return new ExtraDataPageLink(in);
        }

        public ExtraDataPageLink[] newArray(int size) {
            return new ExtraDataPageLink[size];
        }
    };
}
