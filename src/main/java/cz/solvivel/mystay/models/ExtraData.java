/*
 * Base type for the extra payload attached to a content item. Subclasses override getContentType
 * and the parcel methods to carry their own fields. This base reports ContentType.None and writes
 * and reads nothing. It also holds the lng language code and a static list of database column
 * names grouped by payload kind.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraData implements Parcelable
{
	/**
	 * Column names for one table layout covering every payload kind: shared id, parent, type and
	 * language columns first, then one group per kind, and record metadata last.
	 */
	public static String[]
	tableColumnsExtraData =
	{
		"_id",
		"id_parent_content",
		"type",
		"lng",
		"simple_index", // db ndx

		"url_url", // Url

		"weather_date", // Weather
		"weather_date_formated",
		"weather_icon_name",
		"weather_icon_url",
		"weather_temp",
		"weather_temp_high",
		"weather_temp_low",
		"weather_temp_unit",

		"route_lat", // Navigate
		"route_lon",
		"route_title",
		"route_active",
		"route_new",

		"guest_id_post", // Guestbook/forms
		"guest_name",
		"guest_message",
		"guest_uid",
		"guest_date_public",

		"gallery_id_media", // Gallery
		"gallery_title",
		"gallery_image",
		"gallery_image_thumb",

		"call_tel", // Call

		"email_email", // E-mail

		"trip_url",

		"trip_managerid", // Trip Advisor

		"manager_email0",
		"manager_email1",
		"manager_email2",

		"chat_email0", // Chat
		"chat_email1",
		"chat_email2",

		"fb_fbid", // Facebook

		"etag", // db info
		"createDate",
		"valid"
	};

	public static final Parcelable.Creator<ExtraData> CREATOR
	= new Parcelable.Creator<ExtraData>()
	{
		public ExtraData createFromParcel(Parcel in)
		{
			return new ExtraData(in);
		}

		public ExtraData[] newArray(int size)
		{
			return new ExtraData[size];
		}
	};

    protected String lng;

	public ExtraData()
	{}

	/**
	 * Reads nothing, so each subclass constructor must call its own loadFromParcel to restore its
	 * fields.
	 */
	public ExtraData(Parcel in)
	{
	}

	public Content.ContentType getContentType()
	{
		return Content.ContentType.None;
	}

	public void loadFromParcel(Parcel par)
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

	}

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLng() {
        return lng;
    }
}
