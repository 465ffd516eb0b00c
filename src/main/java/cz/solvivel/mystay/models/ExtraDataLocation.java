/*
 * Carries a map location item: latitude and longitude kept as strings, a title, and the active and
 * new flags. Parse reads the JSON key "new" into the _new field. writeToParcel writes the three
 * strings and then the two flags as ints, and loadFromParcel reads them back in the same order.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataLocation extends ExtraData {
	/* EXTRA DATA JSON keys */
	public String lat;
	public String lon;
	public String title;
	/**
	 * Stays false when "active" is absent, because Parse assigns it only when the key exists; the
	 * same holds for _new.
	 */
	public boolean active;
	public boolean _new;

	// ----------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------
	public ExtraDataLocation() {
		super();
		// none to do
	}

	public ExtraDataLocation(Parcel in) {
		super();
		this.loadFromParcel(in);
	}

	// ----------------------------------------------------------------------
	// OVERRIDE INTERFACE
	// ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataLocation Parse(JSONObject obj) {
		ExtraDataLocation ed = new ExtraDataLocation();
		try {
			if (obj.has("lat"))
				ed.lat = obj.getString("lat");
			if (obj.has("lon"))
				ed.lon = obj.getString("lon");
			if (obj.has("title"))
				ed.title = obj.getString("title");
			if (obj.has("active"))
				ed.active = obj.getBoolean("active");
			// If the value cannot be read as a boolean, getBoolean throws and Parse returns null
			// for the whole location.
			if (obj.has("new"))
				ed._new = obj.getBoolean("new");
		} catch (Exception e) {
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Location;
	}

	// ----------------------------------------------------------------------
	// PARCELABLE
	// ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(final Parcel par) {
		lat = par.readString();
		lon = par.readString();
		title = par.readString();
		// Booleans travel through the parcel as 1 or 0, and any int other than 1 reads back as
		// false.
		active = par.readInt() == 1;
		_new = par.readInt() == 1;

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lat);
		dest.writeString(lon);
		dest.writeString(title);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(_new ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// ----------------------------------------------------------------------
	// CREATOR
	// ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataLocation> CREATOR = new Parcelable.Creator<ExtraDataLocation>() {
		public ExtraDataLocation createFromParcel(Parcel in) {
			return new ExtraDataLocation(in);
		}

		public ExtraDataLocation[] newArray(int size) {
			return new ExtraDataLocation[size];
		}
	};
}
