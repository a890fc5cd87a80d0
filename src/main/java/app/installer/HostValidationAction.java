/*
 * A callback for InstallerCleanerActivity. Kind 0 finishes the activity and kind 1 triggers back
 * handling. Any other kind checks the host and port fields and returns a new DiagnosticConnection
 * for them. Invalid input is reported by throwing IllegalArgumentException, not by returning a
 * value.
 */
package app.installer;

import android.widget.EditText;

import com.zalmevik.installer.InstallerCleanerActivity;

import java.util.regex.Pattern;

public final class HostValidationAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final InstallerCleanerActivity activity;

    public HostValidationAction(InstallerCleanerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        InstallerCleanerActivity activity = this.activity;
        switch (kind) {
            case 0 -> {
                activity.finish();
            }
            case 1 -> {
                activity.onBackPressed();
            }
            default -> {
                EditText hostInput = activity.hostInput;
                // The host text passes through StringsKt.trim before it is matched.
                String trimmedHost = kotlin.text.StringsKt.trim(hostInput.getText().toString()).toString();
                // The host must be 1 to 253 characters, each a letter, digit, underscore, dot,
                // colon or hyphen. For example, an empty string or one containing a space fails.
                Pattern pattern = Pattern.compile("[A-Za-z0-9_.:-]{1,253}");
                boolean matches = pattern.matcher(trimmedHost).matches();
                if (!matches) {
                    throw new IllegalArgumentException("\u8bf7\u586b\u5199\u6709\u6548\u8f66\u673a\u5730\u5740");
                }
                EditText portInput = activity.portInput;
                // A port that StringsKt.toIntOrNull returns as null, or one outside 1 to 65535, reaches the port
                // error below. For example, 0 and 65536 both throw.
                Integer port = kotlin.text.StringsKt.toIntOrNull(portInput.getText().toString());
                if (port != null) {
                    int portValue = port;
                    if (1 <= portValue && portValue < 65536) {
                        return new DiagnosticConnection(activity, trimmedHost, port);
                    }
                }
                throw new IllegalArgumentException("\u7aef\u53e3\u987b\u4e3a 1\u201365535");
            }
        }
        // Only kinds 0 and 1 reach this return. The default kind either returns a connection or
        // throws.
        return unit;
    }
}
