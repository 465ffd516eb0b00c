/*
 * Chat payload holding a list of email strings, filled from a JSON "emails" array by Parse or from
 * a parcel, and reporting ContentType.Chat.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraDataChat extends ExtraData
{
	public List<String> mList = new ArrayList<String>();

	public static final Parcelable.Creator<ExtraDataChat> CREATOR
	= new Parcelable.Creator<ExtraDataChat>()
	{
		public ExtraDataChat createFromParcel(Parcel in)
		{
			return new ExtraDataChat(in);
		}

		public ExtraDataChat[] newArray(int size)
		{
			return new ExtraDataChat[size];
		}
	};

	public ExtraDataChat()
	{
	}

	public ExtraDataChat(Parcel in)
	{
		loadFromParcel(in);
	}

	/**
	 * Copies each element of "emails" in order, so ["a@x","b@x"] gives a two-item list. Without
	 * the key the list stays empty, and any JSON error makes the result null.
	 */
	public static ExtraDataChat Parse(final JSONObject obj)
	{
		ExtraDataChat ed = new ExtraDataChat();

		try
		{
			if (obj.has("emails"))
			{
				ed.mList.clear();
				JSONArray array = obj.getJSONArray("emails");
				if(array != null)
					for(int i = 0; i < array.length(); i++)
						ed.mList.add(array.getString(i));
			}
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
		return Content.ContentType.Chat;
	}

	@Override
	public void loadFromParcel(Parcel par)
	{
		// readStringList fills an existing list, so one must exist before the call.
		if(mList == null)
			mList = new ArrayList<String>();
		par.readStringList(mList);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writes the list so that loadFromParcel can read it back with readStringList.
		dest.writeStringList(mList);
	}
}
