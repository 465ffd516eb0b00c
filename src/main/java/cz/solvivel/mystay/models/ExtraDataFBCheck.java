/*
 * Holds a single "fbid" string for a content item; Parse reads it from JSON, the Parcelable
 * methods move it as one string, and getContentType tags the item as FBCheck.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataFBCheck extends ExtraData {
	/* EXTRA DATA JSON keys */
	public String fbid;

	// ----------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------
	public ExtraDataFBCheck() {
		super();
		// none to do
	}

	public ExtraDataFBCheck(Parcel in) {
		super();
		this.loadFromParcel(in);
	}

	// ----------------------------------------------------------------------
	// OVERRIDE INTERFACE
	// ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataFBCheck Parse(JSONObject obj) {
		ExtraDataFBCheck ed = new ExtraDataFBCheck();
		try {
			// A missing "fbid" key leaves fbid null rather than failing; only an exception, such
			// as one caused by a null obj, makes Parse return null.
			if (obj.has("fbid"))
				ed.fbid = obj.getString("fbid");
			
		} catch (Exception e) {
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.FBCheck;
	}

	// ----------------------------------------------------------------------
	// PARCELABLE
	// ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(final Parcel par) {
		// Reads back the one string that writeToParcel wrote; a null fbid round-trips as null
		// because Parcel string writes accept null.
		fbid = par.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fbid);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// ----------------------------------------------------------------------
	// CREATOR
	// ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataFBCheck> CREATOR = new Parcelable.Creator<ExtraDataFBCheck>() {
		public ExtraDataFBCheck createFromParcel(Parcel in) {
			return new ExtraDataFBCheck(in);
		}

		public ExtraDataFBCheck[] newArray(int size) {
			return new ExtraDataFBCheck[size];
		}
	};
}
