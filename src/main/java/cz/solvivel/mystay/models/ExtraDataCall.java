/*
 * Phone-call payload: one tel string, filled from JSON by Parse or from a parcel, reporting
 * ContentType.Call.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ExtraDataCall extends ExtraData
{
	public String tel;

	public static final Parcelable.Creator<ExtraDataCall> CREATOR
	= new Parcelable.Creator<ExtraDataCall>()
	{
		public ExtraDataCall createFromParcel(Parcel in)
		{
			return new ExtraDataCall(in);
		}

		public ExtraDataCall[] newArray(int size)
		{
			return new ExtraDataCall[size];
		}
	};

	public ExtraDataCall()
	{}

	public ExtraDataCall(Parcel in)
	{
		loadFromParcel(in);
	}

	/**
	 * Returns an object with tel left null when the key is absent, and returns null when reading
	 * the value throws.
	 */
	public static ExtraDataCall Parse(final JSONObject obj)
	{
		ExtraDataCall ed = new ExtraDataCall();
		try
		{
			if (obj.has("tel"))
				ed.tel = obj.getString("tel");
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
		return Content.ContentType.Call;
	}

	@Override
	public void loadFromParcel(Parcel par)
	{
		tel = par.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Writes only tel, matching the single read in loadFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(tel);
	}
}
