package model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry of file-to-URL mappings.
 * Maintains a HashMap cache of FileName -> UrlCacheEntry and
 * builds the JSON list of files for the 'file' request.
 */
public final class FileRegistry {
    /**
     * Keys are FileName, so entries match by prefix and name regardless of extension; access is
     * unsynchronized.
     */
    public static final HashMap<FileName, UrlCacheEntry> entries = new HashMap<>();

    /**
     * Converts an array of FileName objects into {"files": [...]}, where each element is
     * the plain name, or {"id": name, "gid": prefix} when the file has a prefix.
     * Returns null on failure.
     */
    public static JSONObject toJson(FileName[] fileNames) {

        try {

            JSONArray outerJson = new JSONArray();

            for (int i = 0; i < fileNames.length; i++) {
                FileName fn = fileNames[i];
                Object json = fn.name;
                String prefix = fn.prefix;
                if (prefix != null) {
                    // A file with a prefix is sent as an object so the server receives id and gid
                    // separately.
                    JSONObject entryJson = new JSONObject();
                    try {
                        entryJson.put("id", fn.name);
                        entryJson.put("gid", prefix);
                    } catch (JSONException ignored) {
                    }
                    json = entryJson;
                }

                outerJson.put(json);
            }

            JSONObject fullJson = new JSONObject();
            fullJson.put("files", outerJson);
            return fullJson;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Looks up a fresh UrlCacheEntry for the given FileName.
     * Returns null if no entry exists or the entry has expired.
     */
    public static UrlCacheEntry lookup(FileName fileName) {
        UrlCacheEntry entry = entries.get(fileName);
        if (entry != null && entry.isFresh(1)) {
            return entry;
        } else {
            // Expired or missing entries are removed so a later lookup asks for a fresh URL.
            entries.remove(fileName);
            return null;
        }
    }
}
