/*
 * Chat message model filled from a JSON object, with helpers that format its timestamp and pick a
 * display name. Parse copies each key that is present as a string and returns null if any read
 * fails. getDate turns the seconds timestamp into a formatted date. getName falls back to a
 * localized label chosen from the numeric who code.
 */
package cz.solvivel.mystay.models;

import android.content.Context;
import android.text.TextUtils;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.utils.DateUtils;

import org.json.JSONObject;

public class Chat
{
	/**
	 * Column list for the full chat post table query.
	 */
	public static String[] tableChatPost = new String[] { "_id",
														  "id_message",
														  "tstamp",
														  "uid",
														  "id_content",
														  "message",
														  "who",
														  "domain",
														  "gps",
														  "gps",
														  "device",
														  "createDate", "valid" };

	/**
	 * Shorter projection with only the row id, message id and timestamp.
	 */
	public static String[] tableChatPostMin = new String[] { "_id", "id_message", "tstamp" };


	public String id_message;
	public String tstamp;
	public String uid;
	public String id_content;
	public String message;
	public String who;
	public String domain;
	public String gps;
	public String device;
	public String name;

	public boolean mSaved = false;

	public static Chat Parse(JSONObject item)
	{
		Chat result	= new Chat();

		try
		{
			// Only keys that are present are copied, so absent ones stay null.
			if (item.has("id_message"))		result.id_message		= item.getString("id_message");
			if (item.has("tstamp"))			result.tstamp			= item.getString("tstamp");
			if (item.has("uid"))			result.uid				= item.getString("uid");
			if (item.has("id_content"))		result.id_content		= item.getString("id_content");
			if (item.has("message"))		result.message			= item.getString("message");
			if (item.has("who"))			result.who				= item.getString("who");
			if (item.has("domain"))			result.domain			= item.getString("domain");
			if (item.has("gps"))			result.gps				= item.getString("gps");
			if (item.has("device"))			result.device			= item.getString("device");
			if (item.has("name"))           result.name             = item.getString("name");
		}
		catch (Exception ex)
		{
			// One failed read drops the whole item, so callers must handle a null result.
			result = null;
		}

		return result;
	}

	public String getDate()
	{
		String result = null;
		if (!TextUtils.isEmpty(tstamp))
		{
			// tstamp holds seconds and is multiplied by 1000 to give milliseconds, e.g. 1500000000
			// becomes 1500000000000; a non-numeric value throws NumberFormatException.
			long seconds = Long.valueOf(tstamp);
			result = DateUtils.formatDateTime(seconds * 1000);

		}
		return result;
	}

	public String getMessage()
	{
		return message;
	}

	public int getWho()
	{
		// who is a numeric string; empty or null counts as 0, and a non-number throws
		// NumberFormatException.
		if (!TextUtils.isEmpty(who)) return Integer.valueOf(who);

		return 0;
	}
	public String getName(Context ctx)
	{
		if (!TextUtils.isEmpty(name)) return name;

		// Without a name, who 0 shows the reception label and any other value shows the label for
		// the user.
		return getWho() == 0 ? ctx.getResources().getString(R.string.chat_reception) : ctx.getResources().getString(R.string.chat_me);
	}
}
