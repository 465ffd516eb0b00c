/*
 * Represents one guest-book post made of a post id, an author name, a message, a uid and a
 * publication date string. Parse copies whichever keys are present. The Parcelable methods move
 * the five strings in a fixed order. getDate turns the stored date_public into display text
 * through DateUtils, using the given Context.
 */
package cz.solvivel.mystay.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import cz.solvivel.mystay.utils.DateUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class ExtraDataGuestBook extends ExtraData {
	/* EXTRA DATA JSON keys */
	public String id_post;
	public String date_public;
	public String name;
	public String message;
	public String uid;

	// ----------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------
	public ExtraDataGuestBook() {
		super();
	}

	public ExtraDataGuestBook(Parcel in) {
        super();
        this.loadFromParcel(in);
    }

	// ----------------------------------------------------------------------
    // OVERRIDE INTERFACE
    // ----------------------------------------------------------------------
	/**
	 * Veřejná statická metoda pro naplnění data class daty z JSONObjektu
	 */
	public static ExtraDataGuestBook Parse(JSONObject obj) {
		ExtraDataGuestBook gb = new ExtraDataGuestBook();
		try {
			if (obj.has("id_post"))
				gb.id_post = obj.getString("id_post");
			
			if (obj.has("name"))
				gb.name = obj.getString("name");
			
			if (obj.has("message"))
				gb.message = obj.getString("message");
			
			if (obj.has("uid"))
				gb.uid = obj.getString("uid");
			
			// Stored as text, so a non-numeric value is accepted here and only fails later, in
			// getDate.
			if (obj.has("date_public"))
				gb.date_public = obj.getString("date_public");
			
		} catch (Exception e) {
			gb = null;
		}
		return gb;
	}

	@Override
	public Content.ContentType getContentType() {
		return Content.ContentType.GuestBook;
	}

	// ----------------------------------------------------------------------
    // PARCELABLE
    // ----------------------------------------------------------------------
	@Override
	public void loadFromParcel(final Parcel par) {
		// The order id_post, name, message, uid, date_public must match writeToParcel; it differs
		// from the order in which Parse reads the keys, which does not matter.
		id_post = par.readString();
		name = par.readString();
		message = par.readString();
		uid = par.readString();
		date_public = par.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id_post);
		dest.writeString(name);
		dest.writeString(message);
		dest.writeString(uid);
		dest.writeString(date_public);
	}

	// ----------------------------------------------------------------------
    // PUBLIC INETRFACE
    // ----------------------------------------------------------------------
	/**
	 * Vrati datum vlozeni ve vhodnem formatu
	 */
	public String getDate(final Context ctx) {
		// date_public must hold decimal integer text. Integer.valueOf throws NumberFormatException
		// for null or any other text, and nothing here catches it. The parsed value goes to
		// DateUtils.convertToCalendar, and the resulting time in milliseconds is formatted with
		// ctx.
		Calendar cal = DateUtils.convertToCalendar(Integer.valueOf(date_public));
		return DateUtils.defaultDateFormat(cal.getTimeInMillis(), ctx);
	}
	
	// ----------------------------------------------------------------------
    // CREATOR
    // ----------------------------------------------------------------------
	public static final Parcelable.Creator<ExtraDataGuestBook> CREATOR = new Parcelable.Creator<ExtraDataGuestBook>() {
        public ExtraDataGuestBook createFromParcel(Parcel in) {
            return new ExtraDataGuestBook(in);
        }

        public ExtraDataGuestBook[] newArray(int size) {
            return new ExtraDataGuestBook[size];
        }
    };
}
