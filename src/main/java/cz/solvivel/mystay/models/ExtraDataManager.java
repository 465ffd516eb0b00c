/*
 * Keeps the list of email addresses found under "emails"; Parse reads them from JSON, the
 * Parcelable methods send them as a string list, and getContentType tags the item as Manager.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraDataManager extends ExtraData {
	/* EXTRA DATA JSON keys */
	public List<String> emails = new ArrayList<String>();

	// ----------------------------------------------------------------------
	// CONSTRUCTOR
	// ----------------------------------------------------------------------
	public ExtraDataManager() {
		super();
	}

	public ExtraDataManager(Parcel in) {
		super();
		this.loadFromParcel(in);
	}

	// ----------------------------------------------------------------------
	// OVERRIDE INTERFACE
	// ----------------------------------------------------------------------
	/*
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataManager Parse(JSONObject obj) {
		ExtraDataManager ed = new ExtraDataManager();
		try {
			if (obj.has("emails")) {
				// The list was just created, so clear finds nothing to remove; entries keep the
				// JSON array order, duplicates included.
				ed.emails.clear();
				JSONArray array = obj.getJSONArray("emails");
				if (array != null)
					for (int i = 0; i < array.length(); i++)
						ed.emails.add(array.getString(i));
			}
		} catch (Exception e) {
			// A failure partway through the array drops the addresses already read together with
			// the object, and Parse returns null.
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Manager;
	}

	// ----------------------------------------------------------------------
	// PARCELABLE
	// ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(final Parcel par) {
		// The field initializer has already created the list by the time the Parcel constructor
		// body runs; this check covers a public field that a caller has set to null.
		if (this.emails == null)
			this.emails = new ArrayList<String>();
		// readStringList fills the given list with the strings that writeStringList stored.
		par.readStringList(this.emails);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(this.emails);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// ----------------------------------------------------------------------
	// CREATOR
	// ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataManager> CREATOR = new Parcelable.Creator<ExtraDataManager>() {
		public ExtraDataManager createFromParcel(Parcel in) {
			return new ExtraDataManager(in);
		}

		public ExtraDataManager[] newArray(int size) {
			return new ExtraDataManager[size];
		}
	};
}
