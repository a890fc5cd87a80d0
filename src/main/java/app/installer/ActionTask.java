/*
 * Packs several small no-argument actions into one Function0 implementation. Kind selects how subject is
 * cast and used, and invoke() returns either a loaded value or Unit.INSTANCE for actions that only have
 * side effects. Kind 6 runs another ActionTask and validates its string result as JSON. A subject
 * of the wrong type for its kind fails with ClassCastException.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalmevik.installer.InstallerService;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class ActionTask implements Function0 {
    public final int kind;
    public final Object subject;

    public ActionTask(int kind, Object subject) {
        this.kind = kind;
        this.subject = subject;
    }

    @Override
    public final Object invoke() {
        try {
            Unit INSTANCE = Unit.INSTANCE;
            Object result;
            boolean visible;
            switch (this.kind) {
                case 0:
                    // The layout toggles between shown and GONE, and while hidden it takes no space.
                    visible = ((LinearLayout) this.subject).getVisibility() == 0;
                    ((LinearLayout) this.subject).setVisibility(visible ? View.GONE : View.VISIBLE);
                    result = INSTANCE;
                    break;
                case 1:
                    Context applicationContext = ((InstallerService) this.subject).getApplicationContext();
                    result = UpdateInstaller.INSTANCE.loadCarFromManifest(applicationContext);
                    break;
                case 2:
                    result = ((SharedPreferences) this.subject).getString("phoneInstallationRepair", null);
                    break;
                case 3:
                    result = AdbConnection.loadOrCreateKeyPair(((Context) this.subject).getFilesDir());
                    break;
                case 4:
                    result = (RemoteSessionInfo) ((Ref.ObjectRef) this.subject).element;
                    break;
                case 5:
                    ((Ref.BooleanRef) this.subject).element = true;
                    result = INSTANCE;
                    break;
                case 6:
                    // The inner task must return a String or null; null passes straight through as
                    // "no saved record".
                    String saved = (String) ((ActionTask) this.subject).invoke();
                    if (saved != null) {
                        // Malformed text throws JSONException, which is rethrown below. Valid JSON
                        // without a "states" key is refused, so resumption never proceeds without
                        // the saved original states.
                        if (!(new JSONObject(saved)).has("states")) {
                            throw new IllegalStateException(
                                    "旧手机续装任务未保存校验原状态，无法自动恢复；记录和原绑定已保留，请保留助手数据。");
                        }

                        result = saved;
                    } else {
                        result = null;
                    }
                    break;
                case 7:
                    ((Button) this.subject).setVisibility(View.VISIBLE);
                    result = INSTANCE;
                    break;
                case 8:
                    result = (byte[]) this.subject;
                    break;
                case 9:
                    ((TrimTimelineView) this.subject).resetPlayhead();
                    result = INSTANCE;
                    break;
                default:
                    // Any other kind returns the stored Throwable rather than throwing it.
                    result = (Throwable) this.subject;
            }

            return result;
        } catch (Exception e) {
            // rethrow always throws itself, so this outer throw is never reached; it only ends the
            // branch for flow analysis.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
