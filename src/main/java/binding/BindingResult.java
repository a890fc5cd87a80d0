/*
 * A vehicle looked for on the phone's Wi-Fi for the stored binding (AdbHelper.findBindableNetwork):
 * the Wi-Fi network, the gateway host taken for the head unit, the binding's base URL and the
 * SHA-256 hex of its token. The head unit's LAN status request is not in this code, so queryStatus
 * throws and no binding is ever found on the LAN; toJson is an empty status.
 */
package binding;

import android.net.Network;

import org.json.JSONObject;

public final class BindingResult {
    public Network network;
    public String host;
    public String baseUrl;
    public String tokenHash;

    /**
     * The head unit's LAN status request (port, path, signing and reply) is not in this code, so
     * no LAN answer can be had: this throws, and findBindableNetwork then reports no LAN route,
     * leaving the callers on the remote status service.
     */
    public static JSONObject queryStatus(BindingResult result) {
        throw new UnsupportedOperationException("局域网状态接口不可用");
    }

    public static JSONObject toJson(BindingResult result) {
        return result.toJson();
    }

    public JSONObject toJson() {
        return new JSONObject();
    }
}
