/*
 * Stores a received push message as an ORMLite row in the "notifications" table and renders it as
 * an HTML fragment. A new notification starts unread, with its language and receipt time set at
 * creation.
 */
package cz.solvivel.mystay.models;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

@DatabaseTable(tableName = "notifications")
public class PushNotification {

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;

    @DatabaseField(canBeNull = true)
    private String title;

    @DatabaseField(canBeNull = false)
    private String message;

    @DatabaseField
    private boolean unread;

    @DatabaseField(canBeNull = false)
    private String lng;

    @DatabaseField(canBeNull = false)
    private Long dateReceived;

    public PushNotification() {
        // All persisted classes must define a no-arg constructor with at least package visibility
    }

    public PushNotification(String title, String msg, String lng) {
        this.title = title;
        this.message = msg;
        this.unread = true;
        this.lng = lng;
        // Stored in whole seconds: the millisecond clock is divided by 1000, dropping the
        // remainder.
        this.dateReceived = Calendar.getInstance().getTimeInMillis() / 1000;
    }

    public Integer getId() {
        return id;
    }

    public String getFormattedMessage() {
        return "<h3 class=\"push_title\">"+htmlText(title)+"</h3><p class=\"push_body\">"+htmlText(message)+"</p>";
    }

    /**
     * Escapes HTML special characters, e.g. "A&B" becomes "A&amp;B"; null becomes the literal text
     * "null".
     */
    private static String htmlText(String text) {
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }
}
