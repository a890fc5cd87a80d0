/*
 * The installer screen's own actions, by kind: 0 the primary action (performs the button the
 * screen chose, or returns home when nothing is left to do), 1 the more-actions menu over the
 * enabled buttons, 2 the navigation bar's back, 3 switches between automatic and manual endpoint.
 */
package app.installer;

import android.widget.PopupMenu;

import com.zalmevik.installer.InstallerActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InstallerActivityTask implements Function0 {
    public final int kind;
    public final InstallerActivity activity;

    public InstallerActivityTask(int kind, InstallerActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        InstallerActivity a = activity;
        switch (kind) {
            case 0:
                if (a.clickedButton == null) {
                    a.finish();
                } else {
                    a.clickedButton.performClick();
                }
                break;
            case 1: {
                List buttons = a.getEnabledButtons();
                PopupMenu menu = new PopupMenu(a, a.moreButton);
                for (int i = 0; i < buttons.size(); i++) {
                    menu.getMenu().add(0, i, i, ((android.widget.Button) buttons.get(i)).getText());
                }
                menu.setOnMenuItemClickListener(item -> {
                    new InstallerStepCallback(a, buttons, 1).invoke(item.getItemId());
                    return true;
                });
                menu.show();
                break;
            }
            case 2:
                a.finish();
                break;
            default:
                a.manualMode = !a.manualMode;
                a.connectModeButton.setText(a.manualMode ? "连接方式：手动（点击改为自动识别）" : "连接方式：自动识别（点击改为手动）");
                a.runOnUiThread(new ActivityDelegate(0, a));
                break;
        }
        return Unit.INSTANCE;
    }
}
