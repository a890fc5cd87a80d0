/*
 * Dispatches one Kotlin function-reference call on mode to a method of the bound receiver, casting
 * the receiver to the type each mode expects. Mode 0 starts a busy task that reads a picked file
 * on a PhoneLightActivity. Modes 1 and 3 fetch text from a URL through UpdateInstaller, and mode 2
 * turns update JSON into a manifest entry. Any other mode hands a byte array to a CallSession. The
 * argument is cast and null-checked before use, so a wrong receiver or argument type fails with
 * ClassCastException.
 */
package app.installer;

import com.zalmevik.installer.PhoneLightActivity;

import app.rtc.CallSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.json.JSONObject;

public final class ActionHandler extends FunctionReferenceImpl implements Function1 {
    /**
     * Selects the branch of invoke; any value other than 0 to 3 takes the byte-array branch.
     */
    public final int mode;

    public ActionHandler(int id, Object receiver, Class owner, String value, String signature, int mode) {
        super(id, receiver, owner, value, signature, 0);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p1) {
        Unit unit = Unit.INSTANCE;
        Object object = this.receiver;
        switch(mode) {
            case 0:
                File file = (File) p1;
                Intrinsics.checkNotNullParameter(file, "");
                PhoneLightActivity activity = (PhoneLightActivity) object;
                activity.getClass();
                PhoneLightActivity.runBusyTask(activity, "正在读取作品…", new ArtworkTask(file, 0), null, new InstallerStepCallback(activity, file, 4), 12);
                return unit;
            case 1:
                String localVersionUrl = (String) p1;
                Intrinsics.checkNotNullParameter(localVersionUrl, "");
                return UpdateInstaller.fetchText((UpdateInstaller) object, localVersionUrl);
            case 2:
                JSONObject localUpdate = (JSONObject) p1;
                Intrinsics.checkNotNullParameter(localUpdate, "");
                ((UpdateInstaller) object).getClass();
                JSONObject object2 = localUpdate.optJSONObject("");
                // When the nested object is missing, null is returned instead of a parsed entry.
                return object2 == null ? null : UpdateInstaller.parseManifestEntry(object2, "", "", localUpdate);
            case 3:
                String fallback0 = (String) p1;
                Intrinsics.checkNotNullParameter(fallback0, "");
                return UpdateInstaller.fetchText((UpdateInstaller) object, fallback0);
            default:
                byte[] binding = (byte[]) p1;
                Intrinsics.checkNotNullParameter(binding, "");
                CallSession recordBytes = (CallSession) object;
                recordBytes.getClass();
                // The bytes are posted only while the session is open and prepareMedia flips from
                // false to true, so further arrays are dropped while the flag is set; if the
                // handler refuses the post, the flag is reset so a later call can post again.
                if (!recordBytes.closed.get() && recordBytes.prepareMedia.compareAndSet(false, true) && !recordBytes.handler.post(new ActionRunnable(recordBytes, binding, 9))) {
                    recordBytes.prepareMedia.set(false);
                }
                return unit;
        }
    }
}
