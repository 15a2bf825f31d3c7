/*
 * Stands in for the Google API client's JSON factory (one shared instance): reads and writes the
 * JSON form of a DriveItem.
 */
package app.drive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DriveLog {
    public static final class Holder {
        public static final DriveLog INSTANCE = new DriveLog();
    }

    public JSONObject toJson(DriveItem item) {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("id", item.id);
            json.putOpt("name", item.name);
            json.putOpt("mimeType", item.mimeType);
            if (item.parents != null) {
                json.put("parents", new JSONArray(item.parents));
            }
            if (item.appProperties != null) {
                json.put("appProperties", new JSONObject(item.appProperties));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public DriveItem fromJson(JSONObject json) {
        DriveItem item = new DriveItem();
        item.id = json.optString("id", null);
        item.name = json.optString("name", null);
        item.mimeType = json.optString("mimeType", null);
        JSONArray parents = json.optJSONArray("parents");
        if (parents != null) {
            item.parents = new ArrayList<>();
            for (int i = 0; i < parents.length(); i++) {
                item.parents.add(parents.optString(i));
            }
        }
        JSONObject properties = json.optJSONObject("appProperties");
        if (properties != null) {
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, properties.optString(key));
            }
            item.appProperties = map;
        }
        return item;
    }
}
