package cz.solvivel.mystay.utils;

import org.json.JSONObject;

public class JsonUtils {

    public static String getString(String name, JSONObject obj){
        // v JSON objektu hledá hodnotu, která má přiřazen atribut 'name'
        String tmp = null;
        try{
            if (obj.has(name)){
                tmp = obj.getString(name);
                // A missing key, any exception, or the text "null" in any letter case all yield
                // null.
                if (tmp.equalsIgnoreCase("null"))
                    tmp = null;
            }
        }catch(Exception err){
            tmp = null;
        }
        return tmp;
    }
}
