/*
 * Models one menu page as a tree node: each page holds its child pages, its content items and a
 * small set of string params. A page is built from server JSON. The constructor reads snake_case
 * or camelCase keys and recurses into "children", so each child gets its nesting depth in level
 * and its list index in order. Pages travel between Android components as a Parcelable. Several
 * getters read settings such as icon, colour or URL from content items whose title names the
 * setting.
 */
package cz.solvivel.mystay.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuPage implements Parcelable {
	
	/**
	 * Column names for a stored page, 18 in all, including page_type_params and etag, which have
	 * no field of their own in this class.
	 */
	public static String[] tableMenuPage = {
		"_id",
		"id_link",
		"id_parent",
		"name",
		"title",
		"lng",
		"page_type",
		"page_type_name",
		"page_type_params",
		"description",
		"button_height",
		"textmap",
		"level",
		"order_",
		"etag",
		"createDate",
        "hidden",
			"helper"
	};

	public Integer id_link = 0;
	public Integer id_parent = 0;
	public String textmap;
	public String name;
	public String title;
	public String rss;	
	public String lng;
	
	public String page_type;
	public String page_type_name;
	
	public String button_height;
	public String description;
	
	/**
	 * After JSON parsing this holds only the "icon" entry; setParams replaces the whole object and
	 * unparcelling replaces its bundle.
	 */
	public MenuPageParams mParams = new MenuPageParams();
	
	public List<MenuPage> children = new ArrayList<MenuPage>();
	
	/**
	 * Nesting depth: a page parsed from JSON on its own is 0, and each step down the children tree
	 * adds one.
	 */
	public Integer level = 0;

	/**
	 * Read through getOrder, which maps null to 0. It is not written to the parcel, so a page
	 * rebuilt from one reports 0.
	 */
	private Integer order = 0;
	
	public MenuPage() {
		level = -1; //zaporny level (nemusi byt vzdy 0)
	}
	
	
	public MenuPage(Parcel in) {
		level = -1;
		loadFromParcel(in);
	}

	
	/**
	 * Parses one page and its whole subtree. An exception in the outer try stops parsing at that
	 * point and is logged, leaving the fields read so far and defaults for the rest. A single
	 * content item that fails is skipped instead.
	 */
	public MenuPage(JSONObject obj) {
		level = 0;

		try {
			// Each key pair prefers the snake_case form; the camelCase form is read only when the
			// first is absent.
			if (obj.has("id_link")) {
				id_link = obj.getInt("id_link");
			} else if (obj.has("idLink")) {
				id_link = obj.getInt("idLink");
			}
            if (id_link == null) {
                id_link = 0;
            }

			if (obj.has("id_parent")) {
				id_parent = obj.getInt("id_parent");
			} else if (obj.has("idParent")) {
				id_parent = obj.getInt("idParent");
			}

			// This value survives only for a top-level page; e.g. a child at index 2 with "order":
			// 7 ends with order 2.
			if (obj.has("order")) {
				order = obj.getInt("order");
			} else if (obj.has("public_order")) {
				order = obj.getInt("public_order");
			}

			if (obj.has("textmap"))
				textmap = obj.getString("textmap");
			
			if (obj.has("name"))
				name = obj.getString("name");

			if (obj.has("title"))
				title = obj.getString("title");

			if (obj.has("rss"))
				rss = obj.getString("rss");
			
			// lng must be read before the content loop below, which copies it into every Content
			// item; reading it later would leave those items with null.
			if (obj.has("lng"))
				lng = obj.getString("lng");
			
			if (obj.has("page_type"))
				page_type = obj.getString("page_type");
			else if (obj.has("pageType"))
				page_type = obj.getString("pageType");

			if (obj.has("page_type_name"))
				page_type_name = obj.getString("page_type_name");
			
			if (obj.has("helper"))
				helper = obj.getBoolean("helper");
			
			if (obj.has("hidden"))
				hidden = obj.getBoolean("hidden");

			
			//params
			if (
					(obj.has("page_type_params") && !obj.isNull("page_type_params")) || 
					(obj.has("page_type_params_str") && !obj.isNull("page_type_params_str"))) {
				
				JSONObject parms = null;
				if (obj.has("page_type_params_str") && !obj.isNull("page_type_params_str")) {
					parms = new JSONObject(obj.getString("page_type_params_str"));
				} else {
					parms = obj.getJSONObject("page_type_params");
				}

				// Only the icon entry is copied into mParams; any other keys in the params object
				// are dropped.
				if (parms != null && parms.has("icon")) {
						String icon_value = parms.getString("icon");
						mParams.addParam("icon", icon_value);
				}
			
			}
						
			if (obj.has("button_height"))
				button_height = obj.getString("button_height");

			if (obj.has("description"))
				description = obj.getString("description");

			if (obj.has("content")) {

				// getJSONArray throws if "content" is not an array, which ends parsing of this
				// page.
				JSONArray array = obj.getJSONArray("content");
				if (array != null && array.length() > 0) {
					
					for (int i=0;i<array.length();i++) {
						JSONObject itemObj = array.getJSONObject(i);
                        // Each item has its own try, so one bad item is logged and skipped while
                        // the rest are still added.
                        try {
                            Content cont = new Content(itemObj);
                            cont.setLng(lng);
                            content.add(cont);
                        } catch (JSONException je) {
                            Log.e("MenuPage","Can't parse content: "+itemObj, je);
                        }
					}
				}
			}

			// A missing or JSON-null "children" leaves childCount at 0, so the loop below does
			// nothing.
			int childCount = 0;
			JSONArray childrenArray = null;
			if (obj.has("children") && !obj.isNull("children")) {
				childrenArray = obj.getJSONArray("children");
				childCount = childrenArray.length();
			}
			for (int i=0;i<childCount;i++) {
				JSONObject childObj = childrenArray.getJSONObject(i);
				// The child is built at this page's level (0 here) plus one, with its index as
				// order. Its own subtree is shifted by the same step, so a grandchild ends at
				// level 2: it is first built at 1 inside the child, then the child's shift adds
				// one.
				MenuPage mpItem = new MenuPage(childObj,level+1, i);
				children.add(mpItem);
			}

		} catch(Exception e) {
            Log.e("MenuPage","Error parsing MenuPage", e);
		}
	}

    /**
     * Replaces the whole params object by parsing a "key:value;" string. Null or empty input keeps
     * the current params, so fromString is never handed null from here.
     */
    public void setParams(String params) {
        if (!TextUtils.isEmpty(params))
            mParams = new MenuPageParams(params);
    }

	/**
	 * this(obj) parses order from the JSON first and builds the children from level 0; the
	 * assignments after it replace the parsed order and move this page and its descendants down
	 * by level.
	 */
	public MenuPage(JSONObject obj, int level, int order) {
		this(obj);
		addLevel(level);
		this.order = order;
	}

	/**
	 * Shifts this page and every descendant by the same amount, recursing through children, so
	 * relative depths are kept.
	 */
	private void addLevel(int levels) {
		this.level += levels;
		for (MenuPage child : children)
			child.addLevel(levels);
	}

	/**
	 * Expects an object with "status": true and a "content" array of pages; a missing or false
	 * status, or no content, gives an empty list. Any exception, including bad JSON text, is
	 * printed and the pages parsed so far are returned, so parse errors do not reach the caller.
	 */
	public static List<MenuPage> parseArray(String jsonArrayStr) throws JSONException {
		List<MenuPage> result = new ArrayList<MenuPage>();

		try {
			JSONObject obj = new JSONObject(jsonArrayStr);

			boolean status = false;

			if (obj.has("status")) {
				status = obj.getBoolean("status");
			}

			if (status) {

				if (obj.has("content")) {
					
					JSONArray array = obj.getJSONArray("content");
					if (array != null && array.length() > 0) {
						
						for (int i=0;i<array.length();i++) {
		
							// getJSONObject throws for an element that is not an object, which
							// ends the loop and keeps earlier pages. A failing page object does
							// not end it, since the constructor catches its own errors.
							JSONObject objPage = array.getJSONObject(i);
	
							if (objPage != null) {
								MenuPage menuPage = new MenuPage(objPage);
								result.add(menuPage);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		
		return result;
	}


	public String getLng() {
		return lng;
	}


	public int getOrder() {
		return order != null ? order : 0;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public boolean hasChild() {
		return (children != null && children.size()>0);
	}

	public List<Content> getContent() {
		return content;
	}

	public List<MenuPage> getChildren() {
		return children;
	}


	public String getTitle() {
		return title;
	}
	
	/**
	 * Numeric page types as stored in page_type; 13 has no constant.
	 */
	public enum PageType {
		None(-1),
		List(0),
		SinglePage(1),
		Map(2),
		Weather(3),
		Contact(4),
		Ticker(5),
		Subpage(6),
		MiniButtons(7),
		Photo(8),
		AppInfo(9),
		Background(10),
		Chat(11),
		Guestbook(12),
		ManagerContact(14),
		FacebookCheckIn(15),
		Converter(16),
		Planner(17),
		URL(18),
		Ad(19),
		BackToHotel(20),
		TripAdvisor(21),
		Call(22),
		Email(23),
		Form(24),
		Shop(25),
		Postcard(26),
		Gallery(27),
		SlideShow(28),
		Question(29),
		Promotions(30),
		Settings(31),
		Salto(32);
		
		private int val;
		
		PageType(int val) {
			this.val = val;
		}
		
		public int getValue() {
			return val;
		}
		
		/**
		 * Maps a number back through explicit cases; e.g. 18 gives URL, while 13 or 99 fall
		 * through to None.
		 */
		public static PageType parseInt(int val) {
			switch(val) {
				case -1: return None;
				case 0: return List;
				case 1: return SinglePage;
				case 2: return Map;
				case 3: return Weather;
				case 4: return Contact;
				case 5: return Ticker;
				case 6: return Subpage;
				case 7: return MiniButtons;
				case 8: return Photo;
				case 9: return AppInfo;
				case 10: return Background;
				case 11: return Chat;
				case 12: return Guestbook;

				case 14: return ManagerContact;
				case 15: return FacebookCheckIn;
				case 16: return Converter;
				case 17: return Planner;
				case 18: return URL;
				case 19: return Ad;
				case 20: return BackToHotel;

				case 21: return TripAdvisor;
				case 22: return Call;
				case 23: return Email;
				case 24: return Form;
				case 25: return Shop;
				case 26: return Postcard;
				case 27: return Gallery;
				case 28: return SlideShow;
				case 29: return Question;
				case 30: return Promotions;
				case 31: return Settings;
				case 32: return Salto;

			}
			return None;
		}
	}
	
	/**
	 * Parses page_type as a decimal integer. A null, empty or non-numeric value logs the error and
	 * yields None; e.g. "6" gives Subpage and "abc" gives None.
	 */
	public PageType getPageType() {
		int intPageType = -1; // default is None
		try {
			intPageType = Integer.valueOf(this.page_type);
		} catch (NumberFormatException e) {
			Log.e("MenuPage", "Can't parse page_type: "+this.page_type, e);
		}
		return PageType.parseInt(intPageType);
	}
	
	public String getPageTypeName() {
		return page_type_name;
	}
	
	public boolean hasContent() {
		return (content != null && content.size()>0);
	}

	/**
	 * Declared down here, but like every field initializer it runs before any constructor body, so
	 * the JSON constructor can add to it.
	 */
	public List<Content> content = new ArrayList<Content>();

	/**
	 * Replaces the in-memory content with the list loaded for this page's link id, and returns
	 * that list.
	 */
	public List<Content> loadContentFromDb(DatabaseHelper dbHelper) {
        content = dbHelper.loadContentListByParent(id_link, true);
		return content;
	}
	
	public int getLinkId() {
		return id_link;
	}

	public void setParentId(int parentId) {
		id_parent = parentId;
	}
	
	public void setLng(String lng) {
		this.lng = lng;
	}

	private boolean helper;
	private boolean hidden;
	
	public boolean isHelper() {
		return helper;
	}

	public boolean isHidden() {
		return hidden;
	}

	public int getChildCount() {
		return children != null ? children.size() : 0;
	}
	public void setHelper(boolean helper) {
		this.helper = helper;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Scans every content item and keeps the last one titled "icon" in any letter case; e.g. items
	 * "Icon" then "ICON" return the second one's image. No content or no match gives null.
	 */
	public String getIconUrl() {
		String result = null;
		if (this.hasContent()) {
			for (Content content : this.getContent()) {
				if (content.getTitle().equalsIgnoreCase("icon")) {
					result = content.getAnnotationImage();
				}
			}
		}
		
		return result;
	}

	public String getIconColor() {
		String result = null;
		if (this.hasContent()) {
			for (Content content : this.getContent()) {
				if (content.getTitle().equalsIgnoreCase("icon")) {
					result = content.getAnnotation();
				}
			}
		}
		
		return result;
	}

	/**
	 * Prefers the annotation image and falls back to the annotation text when the image is null or
	 * empty; with several "frame" items the last one decides.
	 */
	public String getPhotoFrameUrl() {
		String result = null;
		if (this.hasContent()) {
			for (Content content : this.getContent()) {
				if (content.getTitle().equalsIgnoreCase("frame")) {
					result = content.getAnnotationImage();
					if (TextUtils.isEmpty(result)) {
						result = content.getAnnotation();
					}
				}
			}
		}
		
		return result;
	}

	public String getColorCode() {
		String result = null;
		if (this.hasContent()) {
			for (Content content : this.getContent()) {
				if (content.getTitle().equalsIgnoreCase("color")) {
					result = content.getAnnotation();
				}
			}
		}
		
		return result;
	}

	public String getUrl() {
		String result = null;
		if (this.hasContent()) {
			for (Content content : this.getContent()) {
				if (content.getTitle().equalsIgnoreCase("url")) {
					result = content.getAnnotation();
				}
			}
		}
		
		return result;
	}

	/**
	 * Same image-then-annotation fallback as getPhotoFrameUrl, for items titled "hotel_url".
	 */
	public String getHotelUrl() {
		String result = null;
		if (this.hasContent()) {
			for (Content content : this.getContent()) {
				if (content.getTitle().equalsIgnoreCase("hotel_url")) {
					result = content.getAnnotationImage();
					if (TextUtils.isEmpty(result)) {
						result = content.getAnnotation();
					}
				}
			}
		}
		
		return result;
	}

	public int getParent() {
		return id_parent;	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id_link);
		dest.writeInt(id_parent);
		dest.writeString(textmap);
		dest.writeString(name);
		dest.writeString(title);
		dest.writeString(rss);
		dest.writeString(lng);
		dest.writeString(page_type);
		dest.writeString(page_type_name);
		dest.writeString(button_height);
		dest.writeString(description);
		dest.writeInt(level);
		dest.writeInt(helper ? 1 : 0);
		dest.writeInt(hidden ? 1:0);
		dest.writeTypedList(children);
		dest.writeTypedList(content);
		dest.writeBundle(mParams.getBundle());
	}

	public static final Parcelable.Creator<MenuPage> CREATOR = new Parcelable.Creator<MenuPage>() {
		@Override
		public MenuPage createFromParcel(Parcel in) {
			return new MenuPage(in);
		}

		@Override
		public MenuPage[] newArray(int size) {
			return new MenuPage[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes; any mismatch shifts every later value.
	 */
	public void loadFromParcel(Parcel par) {
		id_link = par.readInt();
		id_parent = par.readInt();
		textmap = par.readString();
		name = par.readString();
		title = par.readString();
		rss = par.readString();
		lng = par.readString();
		page_type = par.readString();
		page_type_name = par.readString();
		button_height = par.readString();
		description = par.readString();
		level = par.readInt();
		helper = par.readInt() == 1;
		hidden = par.readInt() == 1;
		if (children == null) children = new ArrayList<MenuPage>();
		par.readTypedList(children,CREATOR);
		if (content == null) content = new ArrayList<Content>();
		par.readTypedList(content, Content.CREATOR);
		// The bundle is read only when bytes remain after the lists, so a parcel that ends there
		// still loads and keeps the current params. A failed read is printed and also leaves
		// mParams unchanged.
		if (par.dataAvail() > 0) {
			try {
				Bundle bundle = par.readBundle();
				if (bundle != null) {
					mParams.setBundle(bundle);
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}



	@Override
	public String toString() {
		return "MenuPage{" +
				"id_link=" + id_link +
				", id_parent=" + id_parent +
				", textmap='" + textmap + '\'' +
				", name='" + name + '\'' +
				", title='" + title + '\'' +
				", rss='" + rss + '\'' +
				", lng='" + lng + '\'' +
				", page_type='" + page_type + '\'' +
				", page_type_name='" + page_type_name + '\'' +
				", button_height='" + button_height + '\'' +
				", description='" + description + '\'' +
				", mParams=" + mParams +
				", children=" + children +
				", level=" + level +
				", order=" + order +
				", content=" + content +
				", helper=" + helper +
				", hidden=" + hidden +
				'}';
	}
}
