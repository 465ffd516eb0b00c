/*
 * Holds one gallery record made of a media id, a title, and image and thumbnail strings. Parse
 * fills each field only when its key is present. writeToParcel writes id, title, image and
 * thumbnail in that order, and loadFromParcel reads them back in the same order.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataGallery extends ExtraData {
	/* EXTRA DATA JSON keys */
	public Integer id_media;
	public String title;
	public String image;
	public String image_thumb;
	
	// ----------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------
	public ExtraDataGallery() {
		super();
		// none to do
	}
	
	public ExtraDataGallery(Parcel in) {
        super();
        this.loadFromParcel(in);
    }
	
	// ----------------------------------------------------------------------
    // OVERRIDE INTERFACE
    // ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataGallery Parse(JSONObject obj) {
		ExtraDataGallery ed = new ExtraDataGallery();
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
			// null instead of a partly filled record.
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.Gallery;
	}

	// ----------------------------------------------------------------------
    // PARCELABLE
    // ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(Parcel par) {
		// readValue pairs with writeValue, which stores a type tag, so a null id_media survives
		// the round trip; a null class loader is enough for an Integer.
		id_media = (Integer) par.readValue(null);
		title = par.readString();
		image = par.readString();
		image_thumb =par.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id_media);
		dest.writeString(title);
		dest.writeString(image);
		dest.writeString(image_thumb);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getImage() {
		return image;
	}
	
	// ----------------------------------------------------------------------
    // CREATOR
    // ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataGallery> CREATOR = new Parcelable.Creator<ExtraDataGallery>() {
        public ExtraDataGallery createFromParcel(Parcel in) {
            return new ExtraDataGallery(in);
        }

        public ExtraDataGallery[] newArray(int size) {
            return new ExtraDataGallery[size];
        }
    };
}
