/*
 * Base for installer screens. setInstallerContent applies the window theme before installing the
 * given root view, and dump adds one line after the standard activity dump with screen density,
 * width and height in dp, and font scale.
 */
package app.installer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import kotlin.jvm.internal.Intrinsics;

public abstract class InstallerBaseActivity extends Activity {
    public final void setInstallerContent(LinearLayout root) {
        // The theme is applied before setContentView, so the window is styled before the root view
        // is attached.
        Theme.applyWindowTheme(this);
        setContentView(root);
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        Intrinsics.checkNotNullParameter(newBase, "base");
        super.attachBaseContext(newBase);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        Intrinsics.checkNotNullParameter(writer, "writer");
        super.dump(prefix, fd, writer, args);
        Configuration configuration = getResources().getConfiguration();
        int dpi = getResources().getDisplayMetrics().densityDpi;
        int widthDp = configuration.screenWidthDp;
        int heightDp = configuration.screenHeightDp;
        // compact is always printed as true; it is not computed from the values read above.
        writer.println(prefix + "Installer layout: density=" + dpi + "; widthDp=" + widthDp + "; heightDp=" + heightDp + "; fontScale=" + configuration.fontScale + "; compact=true");
    }
}
