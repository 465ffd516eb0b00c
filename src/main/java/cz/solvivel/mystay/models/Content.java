/*
 * Content page model built from server JSON and passed between Android components as a Parcelable.
 * The JSON constructor copies the basic fields. It then reads extraData or extraDataString, first
 * as a JSONObject and, failing that, as a JSONArray. The contentType string then picks the
 * matching ExtraData parser. writeToParcel writes the fields and the extra data list in a fixed
 * order, and loadFromParcel reads them back in that same order, using contentType to choose the
 * creator for the list, so any change to the field order must be made in both places.
 */
package cz.solvivel.mystay.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Parcelable
{
	/**
	 * Column names for the content table.
	 */
	public static String[] tableColumnsContent = new String[] { "_id",
			"public_id", "id_content", "title", "content", "lng",
			"annotation_text", "annotation_image", "annotation_image_thumb",
			"annotation_sound", "date_public", "contentType", "etag", "order_",
			"id_parent_page", "createDate" };

	public Integer public_id = 0;
	public Integer id_content = 0;
	public String title;
	public String content;
	public String lng;
	public String annotation_text;
	public String annotation_image;
	public String annotation_image_thumb;
	public String annotation_sound;
	public Long date_public = 0L;
	public String contentType;
	public boolean gap = false;
	public Integer order = 0;
	public Integer id_parent_page = 0;
	/**
	 * Starts empty; the JSON constructor appends parsed items and loadFromParcel replaces them.
	 */
	public List<ExtraData> extraData = new ArrayList<ExtraData>();

	public List<ExtraData> getExtraData()
	{
		return extraData;
	}

	public String getTitle()
	{
		return title;
	}

	public String getAnnotationImage()
	{
		return annotation_image;
	}

	public String getAnnotation()
	{
		return annotation_text;
	}

	public String getContent()
	{
		return content;
	}

	/**
	 * Builds one Content per element of the content array; a missing content key gives an empty
	 * list, while an error reading the array itself makes the whole result null.
	 */
	public static List<Content> parseContentList(JSONObject resp)
	{
		List<Content> contentList = new ArrayList<Content>();
		try
		{
			if (resp.has("content"))
			{
				JSONArray array = resp.getJSONArray("content");

				for (int i = 0; i < array.length(); i++)
				{
					// A non-object element throws here, outside the inner try, so the outer catch
					// nulls the whole list rather than skipping one item.
					JSONObject item = array.getJSONObject(i);
					try
					{
						// A JSONException from the constructor is logged and only that element is
						// skipped.
						Content cont = new Content(item);
						contentList.add(cont);
					}
					catch (JSONException je)
					{
						je.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			contentList = null;
		}

		return contentList;
	}

	/**
	 * An empty or null contentType gives None without reaching parseStr, which would throw on
	 * null; unknown strings also give None.
	 */
	public ContentType getContentType()
	{
		ContentType result = ContentType.None;
		if (!TextUtils.isEmpty(this.contentType))
			result = ContentType.parseStr(this.contentType);
		return result;
	}

	public Content()
	{

	}

	public int getParentId()
	{
		return this.id_parent_page;
	}

	public int getContentId()
	{
		return id_content;
	}

	public boolean isBackground()
	{
		// True only for an item whose title is background in any letter case; a null title gives
		// false.
		return getTitle() != null && getTitle().equalsIgnoreCase("background");
	}

	public void setLng(String lng)
	{
		this.lng = lng;
	}

	/**
	 * Absent keys keep the field defaults (0 for the ints, null for the strings), but a key
	 * present with the wrong type throws JSONException to the caller.
	 */
	public Content(JSONObject obj) throws JSONException
	{
		if (obj.has("public_id"))
			public_id = obj.getInt("public_id");
		// Prefers the id_content key and falls back to idContent.
		if (obj.has("id_content"))
			id_content = obj.getInt("id_content");
		else if (obj.has("idContent"))
			id_content = obj.getInt("idContent");
		if (obj.has("title"))
			title = obj.getString("title");
		if (obj.has("content"))
			content = obj.getString("content");
		if (obj.has("order"))
			order = obj.getInt("order");
		if (obj.has("lng"))
			lng = obj.getString("lng");
		annotation_text = JsonUtils.getString("annotation_text", obj);
		annotation_image = JsonUtils.getString("annotation_image", obj);
		annotation_image_thumb = JsonUtils.getString("annotation_image_thumb",
				obj);
		annotation_sound = JsonUtils.getString("annotation_sound", obj);
		if (obj.has("date_public"))
			date_public = obj.getLong("date_public");
		if (obj.has("contentType"))
			contentType = obj.getString("contentType");

		// Extra data is parsed only when one of the two keys holds a non-null value.
		if ((obj.has("extraData") && !obj.isNull("extraData"))
				|| (obj.has("extraDataString") && !obj
						.isNull("extraDataString")))
		{

			// contentType was read above, so the type decided here drives both the parse attempt
			// and the branch that builds items.
			ContentType contenType = getContentType();

			JSONObject jsonExtraData = null;
			// For array types such as Gallery, nothing is added if the data parsed as an object,
			// since the array form is only tried after the object parse fails.
			JSONArray extraDataArray = null;

			try
			{
				// Url content skips JSON parsing; its extraData is read below as a plain string.
				if (contenType != ContentType.Url)
				{
					if (obj.has("extraDataString")
							&& !obj.isNull("extraDataString"))
					{
						String extraDataStr = obj.getString("extraDataString");

						// Turns each literal backslash-n pair into a real newline before the text
						// is parsed as JSON.
						if (extraDataStr != null)
							extraDataStr = extraDataStr.replace("\\n", "\n");

						// extraDataString takes precedence over extraData when both are present.
						jsonExtraData = new JSONObject(extraDataStr);
					}
					else
						jsonExtraData = obj.getJSONObject("extraData");
				}
			}
			catch (JSONException jex)
			{
				// The object parse failed, so the same source is retried as an array, the form
				// used by the list-based types.
				Log.d("Content", "Error parsing extraData, trying to parse it as JSONArray: "
						+ jex.getMessage());
				try
				{
					if (obj.has("extraDataString")
							&& !obj.isNull("extraDataString"))
					{
						String extraDataStr = obj.getString("extraDataString");

						if (extraDataStr != null)
							extraDataStr = extraDataStr.replace("\\n", "\n");

						extraDataArray = new JSONArray(extraDataStr);
					}
					else
						extraDataArray = obj.getJSONArray("extraData");
				}
				catch (JSONException jexx)
				{
					// If both forms fail, both locals stay null and only the Url branch can still
					// add an item.
					Log.e("Content", "Error parsing extraData as JSONArray",
							jexx);
				}
			}

			// A JSON null in extraData reads as the text null, so the address comes from
			// extraDataString with its double quotes removed, e.g. the quoted text "abc" becomes
			// abc.
			if (contenType == ContentType.Url)
			{
				ExtraDataUrl extraDataUrl = new ExtraDataUrl();
				String urlAddress = obj.getString("extraData");
				if ("null".equalsIgnoreCase(urlAddress))
				{
					urlAddress = obj.getString("extraDataString");
					if (!TextUtils.isEmpty(urlAddress))
						urlAddress = urlAddress.replace("\"", "");
				}
				extraDataUrl.url = urlAddress;
				extraData.add(extraDataUrl);
			}
			else if (jsonExtraData != null && contenType == ContentType.FBCheck)
			{
				// Each object-based type maps to one parser and adds at most one item; a null
				// result from the parser adds nothing.
				ExtraData ed = ExtraDataFBCheck.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Question)
			{
				ExtraData ed = ExtraDataQuestion.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Simple)
			{
				ExtraData ed = ExtraDataSimple.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null
					&& contenType == ContentType.Pagelink)
			{
				ExtraData ed = ExtraDataPageLink.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Call)
			{
				ExtraData ed = ExtraDataCall.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Email)
			{
				ExtraData ed = ExtraDataEmail.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null
					&& contenType == ContentType.Tripadvisor)
			{
				ExtraData ed = ExtraDataTripAdvisor.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null
					&& contenType == ContentType.Exchange)
			{
				ExtraData ed = ExtraDataExchange.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Form)
			{
				ExtraData ed = ExtraDataForm.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Manager)
			{
				ExtraData ed = ExtraDataManager.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (jsonExtraData != null && contenType == ContentType.Chat)
			{
				ExtraData ed = ExtraDataChat.Parse(jsonExtraData);
				if (ed != null)
					extraData.add(ed);
			}
			else if (extraDataArray != null && extraDataArray.length() > 0)
			{

				// Array-based types parse every element; for a type without a case in the switch,
				// such as Event, ed stays null and nothing is added.
				for (int i = 0; i < extraDataArray.length(); i++)
				{
					// A non-object element throws JSONException out of the constructor, which
					// parseContentList logs before skipping that item.
					JSONObject itemObj = extraDataArray.getJSONObject(i);
					if (itemObj != null)
					{
						ExtraData ed = null;
						switch (contenType)
						{
						case Gallery:
							ed = ExtraDataGallery.Parse(itemObj);
							break;
						case Postcard:
							ed = ExtraDataPostcard.Parse(itemObj);
							break;
						case Route:
							ed = ExtraDataRoute.Parse(itemObj);
							break;
						case Location:
							ed = ExtraDataLocation.Parse(itemObj);
							break;
						case Weather:
							ed = ExtraDataWeather.Parse(itemObj);
							break;
						case GuestBook:
							ed = ExtraDataGuestBook.Parse(itemObj);
						}

						if (ed != null)
							extraData.add(ed);
					}
				}

			}
		}
	}

	/**
	 * Maps the server contentType string to a constant; each constant keeps its lower-case string
	 * in value.
	 */
	public enum ContentType
	{

		None(""), Route("route"), Location("location"), Weather("weather"), Url(
				"url"), Simple("simple"), Event("event"), GuestBook("guestbook"), Manager(
				"manager"), Exchange("exchange"), Gallery("gallery"), Pagelink(
				"pagelink"), Call("call"), Email("email"), Chat("chat"), Tripadvisor(
				"tripadvisor"), Contact("contact"), FBCheck("fbcheck"), AppInfo(
				"appinfo"), Postcard("postcard"), Question("question"), Form(
				"form");

		private String value;

		ContentType(String val)
		{
			value = val;
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * Matches exactly and case-sensitively; unknown strings, including the empty string of
		 * None, give None, and a null argument throws NullPointerException.
		 */
		public static ContentType parseStr(String val)
		{
			ContentType result = None;

			switch (val)
			{
			case "route":
				result = ContentType.Route;
				break;
			case "location":
				result = ContentType.Location;
				break;
			case "gallery":
				result = ContentType.Gallery;
				break;
			case "weather":
				result = ContentType.Weather;
				break;
			case "url":
				result = ContentType.Url;
				break;
			case "simple":
				result = ContentType.Simple;
				break;
			case "event":
				result = ContentType.Event;
				break;
			case "guestbook":
				result = ContentType.GuestBook;
				break;
			case "chat":
				result = ContentType.Chat;
				break;
			case "exchange":
				result = ContentType.Exchange;
				break;
			case "manager":
				result = ContentType.Manager;
				break;
			case "appinfo":
				result = ContentType.AppInfo;
				break;
			case "pagelink":
				result = ContentType.Pagelink;
				break;
			case "call":
				result = ContentType.Call;
				break;
			case "email":
				result = ContentType.Email;
				break;
			case "tripadvisor":
				result = ContentType.Tripadvisor;
				break;
			case "contact":
				result = ContentType.Contact;
				break;
			case "fbcheck":
				result = ContentType.FBCheck;
				break;
			case "postcard":
				result = ContentType.Postcard;
				break;
			case "question":
				result = ContentType.Question;
				break;
			case "form":
				result = ContentType.Form;
				break;
			}

			return result;
		}
	};

	// ################ Parcelable interface
	// ###########################//
	public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>()
	{
		public Content createFromParcel(Parcel in)
		{
			return new Content(in);
		}

		public Content[] newArray(int size)
		{
			return new Content[size];
		}
	};

	public Content(Parcel in)
	{
		loadFromParcel(in);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a mismatch shifts every later
	 * read.
	 */
	public void loadFromParcel(Parcel in)
	{
		this.public_id = in.readInt();
		this.id_content = in.readInt();
		this.title = in.readString();
		this.content = in.readString();
		this.lng = in.readString();
		this.annotation_text = in.readString();
		this.annotation_image = in.readString();
		this.annotation_image_thumb = in.readString();
		this.annotation_sound = in.readString();
		this.date_public = in.readLong();
		this.contentType = in.readString();

		// The literal text null in any case becomes a real null for the three annotation fields;
		// annotation_sound is kept as read.
		if (annotation_text != null
				&& annotation_text.equalsIgnoreCase("null"))
			annotation_text = null;

		if (annotation_image != null
				&& annotation_image.equalsIgnoreCase("null"))
			annotation_image = null;

		if (annotation_image_thumb != null
				&& annotation_image_thumb.equalsIgnoreCase("null"))
			annotation_image_thumb = null;

		// Guards against a null list when this is called on an existing object.
		if (this.extraData == null)
			this.extraData = new ArrayList<ExtraData>();

		// The typed list is read back for every type. Its element type must match what was
		// written for the same contentType.
		switch (getContentType())
		{
		case Gallery:
			// Each typed case reads into a list of the concrete class, then replaces extraData
			// with its items.
			List<ExtraDataGallery> edGallery = new ArrayList<ExtraDataGallery>();
			in.readTypedList(edGallery, ExtraDataGallery.CREATOR);
			this.extraData.clear();
			for (ExtraDataGallery item : edGallery)
				this.extraData.add(item);
			edGallery.clear();
			break;
		case Postcard:
			List<ExtraDataPostcard> edPostcard = new ArrayList<ExtraDataPostcard>();
			in.readTypedList(edPostcard, ExtraDataPostcard.CREATOR);
			this.extraData.clear();
			for (ExtraDataPostcard item : edPostcard)
				this.extraData.add(item);
			edPostcard.clear();
			break;
		case Route:
			List<ExtraDataRoute> edRoute = new ArrayList<ExtraDataRoute>();
			in.readTypedList(edRoute, ExtraDataRoute.CREATOR);
			this.extraData.clear();
			for (ExtraDataRoute item : edRoute)
				this.extraData.add(item);
			edRoute.clear();
			break;
		case Location:
			List<ExtraDataLocation> edLocation = new ArrayList<ExtraDataLocation>();
			in.readTypedList(edLocation, ExtraDataLocation.CREATOR);
			this.extraData.clear();
			for (ExtraDataLocation item : edLocation)
				this.extraData.add(item);
			edLocation.clear();
			break;
		case Weather:
			List<ExtraDataWeather> edWeather = new ArrayList<ExtraDataWeather>();
			in.readTypedList(edWeather, ExtraDataWeather.CREATOR);
			this.extraData.clear();
			for (ExtraDataWeather item : edWeather)
				this.extraData.add(item);
			edWeather.clear();
			break;
		case GuestBook:
			List<ExtraDataGuestBook> edGuest = new ArrayList<ExtraDataGuestBook>();
			in.readTypedList(edGuest, ExtraDataGuestBook.CREATOR);
			this.extraData.clear();
			for (ExtraDataGuestBook item : edGuest)
				this.extraData.add(item);
			edGuest.clear();
			break;
		case Url:
			List<ExtraDataUrl> edUrl = new ArrayList<ExtraDataUrl>();
			in.readTypedList(edUrl, ExtraDataUrl.CREATOR);
			this.extraData.clear();
			for (ExtraDataUrl item : edUrl)
				this.extraData.add(item);
			edUrl.clear();
			break;
		case FBCheck:
			List<ExtraDataFBCheck> edFB = new ArrayList<ExtraDataFBCheck>();
			in.readTypedList(edFB, ExtraDataFBCheck.CREATOR);
			this.extraData.clear();
			for (ExtraDataFBCheck item : edFB)
				this.extraData.add(item);
			edFB.clear();
			break;
		case Simple:
			List<ExtraDataSimple> edSimple = new ArrayList<ExtraDataSimple>();
			in.readTypedList(edSimple, ExtraDataSimple.CREATOR);
			this.extraData.clear();
			for (ExtraDataSimple item : edSimple)
				this.extraData.add(item);
			edSimple.clear();
			break;
		case Pagelink:
			List<ExtraDataPageLink> edPage = new ArrayList<ExtraDataPageLink>();
			in.readTypedList(edPage, ExtraDataPageLink.CREATOR);
			this.extraData.clear();
			for (ExtraDataPageLink item : edPage)
				this.extraData.add(item);
			edPage.clear();
			break;
		case Call:
			List<ExtraDataCall> edCall = new ArrayList<ExtraDataCall>();
			in.readTypedList(edCall, ExtraDataCall.CREATOR);
			this.extraData.clear();
			for (ExtraDataCall item : edCall)
				this.extraData.add(item);
			edCall.clear();
			break;
		case Email:
			List<ExtraDataEmail> edEmail = new ArrayList<ExtraDataEmail>();
			in.readTypedList(edEmail, ExtraDataEmail.CREATOR);
			this.extraData.clear();
			for (ExtraDataEmail item : edEmail)
				this.extraData.add(item);
			edEmail.clear();
			break;
		case Tripadvisor:
			List<ExtraDataTripAdvisor> edTrip = new ArrayList<ExtraDataTripAdvisor>();
			in.readTypedList(edTrip, ExtraDataTripAdvisor.CREATOR);
			this.extraData.clear();
			for (ExtraDataTripAdvisor item : edTrip)
				this.extraData.add(item);
			edTrip.clear();
			break;
		case Question:
			List<ExtraDataQuestion> edQue = new ArrayList<ExtraDataQuestion>();
			in.readTypedList(edQue, ExtraDataQuestion.CREATOR);
			this.extraData.clear();
			for (ExtraDataQuestion item : edQue)
				this.extraData.add(item);
			edQue.clear();
			break;
		case Exchange:
			// These four types use the generic helper, which does the same read-and-replace.
			readExtraData(in, ExtraDataExchange.CREATOR);
			break;
		case Form:
			readExtraData(in, ExtraDataForm.CREATOR);
			break;
		case Manager:
			readExtraData(in, ExtraDataManager.CREATOR);
			break;
		case Chat:
			readExtraData(in, ExtraDataChat.CREATOR);
			break;
		default:
			// The other types never hold extra data, so their written list is empty.
			in.readTypedList(this.extraData, ExtraData.CREATOR);
			break;
		}
	}

	/** Reads the list written for this content type and puts its items in place of the extra data. */
	private <T extends ExtraData> void readExtraData(Parcel in, Parcelable.Creator<T> creator)
	{
		List<T> list = new ArrayList<T>();
		in.readTypedList(list, creator);
		this.extraData.clear();
		this.extraData.addAll(list);
	}

	// ################ Parcelable interface
	// ###########################//
	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must mirror loadFromParcel exactly.
		dest.writeInt(this.public_id);
		dest.writeInt(this.id_content);
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.lng);
		dest.writeString(this.annotation_text);
		dest.writeString(this.annotation_image);
		dest.writeString(this.annotation_image_thumb);
		dest.writeString(this.annotation_sound);
		dest.writeLong(this.date_public);
		// contentType goes before the list so that the reader knows which creator to use for it.
		dest.writeString(this.contentType);

		// writeTypedList stores each item through its own writeToParcel without a class name,
		// which is why the reader must pick the creator from contentType.
		dest.writeTypedList(this.extraData);
	}
}
