/*
 * Maps a camera card JSON object to one of the six role keys in roleNames, or to the empty string
 * when nothing matches. resolveRole tries the explicit role field first, then roleFromCode on the
 * id, then substrings of the label, so a valid explicit role always wins over the id and the
 * label.
 */
package app.installer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class SeatRoles {
    /**
     * roleNames and roleLabels are index-aligned: position 0 pairs "front" with "前视", and so on
     * through "cabin2" at position 5.
     */
    public static final List<String> roleNames = CollectionsKt.listOf(new String[]{"front", "rear", "left", "right", "cabin1", "cabin2"});
    public static final List<String> roleLabels = CollectionsKt.listOf(new String[]{"前视", "后视", "左视", "右视", "车内1", "车内2"});

    public static String resolveRole(JSONObject card) throws JSONException {
        String optString = card.optString("id");
        String optString2 = card.optString("label");
        String optString3 = card.optString("role");
        if (roleNames.contains(optString3)) {
            String string = card.getString("role");
            return string;
        }
        if (roleFromCode(optString).length() > 0) {
            return roleFromCode(optString);
        }
        // Label checks run in a fixed order, so a label holding several keywords takes the first
        // hit: "左后视" yields "rear" and "左前视" yields "left".
        if (StringsKt.contains(optString2, "后视", false)) {
            return "rear";
        }
        if (StringsKt.contains(optString2, "左", false)) {
            return "left";
        }
        if (StringsKt.contains(optString2, "右", false)) {
            return "right";
        }
        if (StringsKt.contains(optString2, "前视", false)) {
            return "front";
        }
        return (optString.equals("oms_inner_front") || StringsKt.contains(optString2, "车内2", false)) ? "cabin2" : StringsKt.contains(optString2, "车内1", false) ? "cabin1" : "";
    }

    public static String roleFromCode(String id) {
        // Known role keys pass through unchanged, and fixed codes map to roles, so "5" or
        // "rtp:53300" give "rear"; a missing id reaches here as "" from optString and returns "".
        return (roleNames.contains(id) ? id : (id.equals("4") || id.equals("10")) ? "front" : (id.equals("5") || id.equals("11") || id.equals("rtp:53300")) ? "rear" : (id.equals("6") || id.equals("12") || id.equals("rtp:53304")) ? "left" : (id.equals("7") || id.equals("13") || id.equals("rtp:53308")) ? "right" : (id.equals("15") || id.equals("30")) ? "cabin1" : id.equals("oms_inner_front") ? "cabin2" : "");
    }
}
