/*
 * Email payload with a single address, read from JSON by Parse or from a parcel, reporting
 * ContentType.Email.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataEmail extends ExtraData
{
	public String email;

	public static final Parcelable.Creator<ExtraDataEmail> CREATOR
	= new Parcelable.Creator<ExtraDataEmail>()
	{
		public ExtraDataEmail createFromParcel(Parcel in)
		{
			return new ExtraDataEmail(in);
		}

		public ExtraDataEmail[] newArray(int size)
		{
			return new ExtraDataEmail[size];
		}
	};

	public ExtraDataEmail()
	{}

	public ExtraDataEmail(Parcel in)
	{
		loadFromParcel(in);
	}

	/**
	 * Leaves email null if the key is absent; returns null if reading the value throws.
	 */
	public static ExtraDataEmail Parse(final JSONObject obj)
	{
		ExtraDataEmail ed = new ExtraDataEmail();
		try
		{
			if (obj.has("email"))
				ed.email = obj.getString("email");
		}
		catch (Exception e)
		{
			ed = null;
		}
		return ed;
	}

	@Override
	public Content.ContentType getContentType()
	{
		return Content.ContentType.Email;
	}

	@Override
	public void loadFromParcel(Parcel par)
	{
		email = par.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes only email, in step with the single read in loadFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(email);
	}
}
