/*
 * Update record read from JSON with an id, a parent id and a parent page type. The order starts at
 * 0 and can be set later, and all fields appear in toString.
 */
package cz.solvivel.mystay.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentUpdateItem
{
    private final int id;
    private final int parentId;
    private final int parentPageType;
    private int order;

    private boolean published;

    public int getParentId()
    {
        return parentId;
    }

    public ContentUpdateItem(JSONObject obj) throws JSONException
    {
        // Each of the three keys is required; a missing or non-integer value throws JSONException.
        this.id = obj.getInt("id");
        this.parentId = obj.getInt("parent_id");
        this.parentPageType = obj.getInt("parent_page_type");
        this.order = 0;
    }

    /**
     * Only order can change after construction; the ids and the page type are final.
     */
    public void setOrder(int order)
    {
        this.order = order;
    }

    @Override
    public String toString()
    {
        return "ContentUpdateItem{"
                + "id=" + id
                + ", parentId=" + parentId
                + ", parentPageType=" + parentPageType
                + ", order=" + order
                + ", published=" + published
                + '}';
    }
}
