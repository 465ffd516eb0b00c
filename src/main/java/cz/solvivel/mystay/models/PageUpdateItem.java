/*
 * Represents one page update entry read from JSON: the page id, its parent id and whether a child
 * was removed. The constructor needs all three keys and throws JSONException if any is missing or
 * has the wrong type. order starts at 0, the children and content lists start empty, and parent
 * stays null.
 */
package cz.solvivel.mystay.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageUpdateItem {

    private final int id;
    private final int parentId;
    private final boolean childRemoved;
    private int order;
    private PageUpdateItem parent;
    private List<PageUpdateItem> children;
    private List<ContentUpdateItem> content;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public boolean isChildRemoved() {
        return childRemoved;
    }

    public PageUpdateItem(JSONObject obj) throws JSONException {
        id = obj.getInt("id");
        parentId = obj.getInt("parent_id");
        childRemoved = obj.getBoolean("child_removed");
        order = 0;
        children = new ArrayList<>();
        content = new ArrayList<>();
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "PageUpdateItem{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", childRemoved=" + childRemoved +
                ", order=" + order +
                ", parent=" + parent +
                ", children=" + children +
                ", content=" + content +
                '}';
    }
}
