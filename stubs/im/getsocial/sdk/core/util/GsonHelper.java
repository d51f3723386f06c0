/*
 * Stand-in for the core SDK's JSON helpers.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class GsonHelper {
    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static void putOptProperty(JsonObject object, String key, String value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    public static String asString(JsonElement element, String fallback) {
        return isNull(element) ? fallback : element.getAsString();
    }
}
