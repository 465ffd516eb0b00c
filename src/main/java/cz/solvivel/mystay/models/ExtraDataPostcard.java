/*
 * Holds one postcard record made of a media id, a title, and image and thumbnail strings. Parse
 * fills each field only when its key is present. writeToParcel writes id, title, image and
 * thumbnail in that order, loadFromParcel reads them back in the same order, and getContentType
 * tags the item as Postcard.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataPostcard extends ExtraData {
	/* EXTRA DATA JSON keys */
	public Integer id_media;
	public String title;
	public String image;
	public String image_thumb;

	// ----------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------
	public ExtraDataPostcard() {
		super();
		// none to do
	}
	
	public ExtraDataPostcard(Parcel in) {
        super();
        this.loadFromParcel(in);
    }
	
	// ----------------------------------------------------------------------
    // OVERRIDE INTERFACE
    // ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataPostcard Parse(JSONObject obj) {
		ExtraDataPostcard ed = new ExtraDataPostcard();
		try {
			if (obj.has("id_media"))
				ed.id_media = obj.getInt("id_media");
			if (obj.has("title"))
				ed.title = obj.getString("title");
			if (obj.has("image"))
				ed.image = obj.getString("image");
			if (obj.has("image_thumb"))
				ed.image_thumb = obj.getString("image_thumb");
		} catch (Exception e) {
			// A non-integer "id_media" or a null obj throws inside the try block, so Parse returns
			// null instead of a partly filled postcard.
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Postcard;
	}

	// ----------------------------------------------------------------------
    // PARCELABLE
    // ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(Parcel par) {
		// readValue pairs with writeValue, which stores a type tag before the value, so a null
		// id_media comes back as null; a null class loader is enough for an Integer.
		id_media = (Integer) par.readValue(null);
		title = par.readString();
		image = par.readString();
		image_thumb =par.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three strings that follow use writeString, which accepts null, so every field can
		// round-trip while unset.
		dest.writeValue(id_media);
		dest.writeString(title);
		dest.writeString(image);
		dest.writeString(image_thumb);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	// ----------------------------------------------------------------------
    // CREATOR
    // ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataPostcard> CREATOR = new Parcelable.Creator<ExtraDataPostcard>() {
        public ExtraDataPostcard createFromParcel(Parcel in) {
            return new ExtraDataPostcard(in);
        }

        public ExtraDataPostcard[] newArray(int size) {
            return new ExtraDataPostcard[size];
        }
    };
}
