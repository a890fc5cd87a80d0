/*
 * OkHttp platform adapter that negotiates ALPN through the standard `SSLSocket` and
 * `SSLParameters` calls. A static probe decides at class load whether the running Java supports
 * those calls, and the two overrides set the offered protocols and read back the chosen one.
 */
package adbwifi;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class AlpnSocketAdapter extends Platform {
    public static final boolean supportsAlpn;

    static {
        Integer version;
        // A spec version that parses as an integer decides directly: 9 or higher means supported.
        // One that does not parse, such as "1.8", falls back to checking by reflection for
        // `getApplicationProtocol`. An integer below 9 skips the reflection check and stays
        // unsupported.
        String property = System.getProperty("java.specification.version");
        if (property != null) {
            version = StringsKt.toIntOrNull(property);
        } else {
            version = null;
        }
        boolean supported = false;
        if (version != null) {
            if (version.intValue() >= 9) {
                supported = true;
            }
        } else {
            try {
                SSLSocket.class.getMethod("getApplicationProtocol", new Class[0]);
                supported = true;
            } catch (NoSuchMethodException unused) {
            }
        }
        supportsAlpn = supported;
    }

    @Override
    public final String getSelectedProtocol(SSLSocket sSLSocket) {
        String str;
        try {
            str = sSLSocket.getApplicationProtocol();
            if (str != null && str.equals("")) {
                str = null;
            }
        } catch (UnsupportedOperationException unused) {
            str = null;
        }
        return str;
    }

    @Override
    public final void configureTlsExtensions(SSLSocket sSLSocket, String str, List list) {
        SSLParameters sSLParameters = sSLSocket.getSSLParameters();
        ArrayList filtered = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (next != Protocol.HTTP_1_0) {
                filtered.add(next);
            }
        }
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(filtered, 10));
        Iterator protocolIterator = filtered.iterator();
        while (protocolIterator.hasNext()) {
            arrayList.add(((Protocol) protocolIterator.next()).toString());
        }
        sSLParameters.setApplicationProtocols((String[]) arrayList.toArray(new String[0]));
        sSLSocket.setSSLParameters(sSLParameters);
    }
}
