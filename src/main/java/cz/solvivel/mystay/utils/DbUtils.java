/*
 * Cursor readers look a column up by name and return null, or false, when the cursor has no such
 * column; a further helper appends a list to an ArrayAdapter one item at a time.
 */
package cz.solvivel.mystay.utils;

import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.List;

public class DbUtils {

    public static <T> void AddAll(ArrayAdapter<T> adapter, List<T> list) {
        for (T itm : list) {
            adapter.add(itm);
        }
    }

    public static Integer getValueI(String name, Cursor cur) {
        int idx = cur.getColumnIndex(name);
        return idx == -1 ? null : cur.getInt(idx);
    }

    /**
     * True only when the column exists and holds the integer 1; any other value, including 2 or
     * -1, reads as false.
     */
    public static boolean getValueB(String name, Cursor cur) {
        boolean result = false;
        if (cur.getColumnIndex(name) != -1) {
            Integer val = getValueI(name, cur);
            result = val != null && val == 1;
        }
        return result;
    }

    public static Long getValueL(String name, Cursor cur) {
        int idx = cur.getColumnIndex(name);
        return idx == -1 ? null : cur.getLong(idx);
    }

    public static String getValueS(String name, Cursor cur) {
        int idx = cur.getColumnIndex(name);
        return idx == -1 ? null : cur.getString(idx);
    }

    public static Float getValueF(String name, Cursor cur) {
        int idx = cur.getColumnIndex(name);
        return idx == -1 ? null : cur.getFloat(idx);
    }

}
