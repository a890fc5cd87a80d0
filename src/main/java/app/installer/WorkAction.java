/*
 * Runs one of several actions on an artwork file for the light activity, chosen by the mode given
 * at construction. invoke() dispatches on that mode and always returns Unit. Reading and
 * submitting run as busy tasks, sharing and deleting act directly, and scan or export store the
 * file in the activity's pendingFile first, so the later activity result can find it. Sharing only
 * shows a confirmation dialog whose confirm action is a new WorkAction with mode 5; that action
 * falls to the default branch and submits.
 */
package app.installer;

import android.content.Intent;
import android.view.View;

import com.zalmevik.installer.PhoneLightActivity;
import com.zalmevik.installer.PhoneScanActivity;

import java.io.File;
import java.util.Arrays;

import com.google.zxing.integration.android.IntentIntegrator;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class WorkAction implements Function0 {
    public final int mode;
    public final PhoneLightActivity activity;
    public final File file;

    /**
     * Modes 0 to 4 select a branch; any other value takes the default submit branch.
     */
    public WorkAction(PhoneLightActivity activity, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }

    /**
     * Always builds a delete action (mode 4).
     */
    public WorkAction(File file, PhoneLightActivity callback) {
        mode = 4;
        this.file = file;
        this.activity = callback;
    }

    @Override
    public final Object invoke() {
        PhoneLightActivity target = activity;
        Unit unitVal = Unit.INSTANCE;
        File targetFile = file;
        switch (mode) {
            case 0: {
                PhoneLightActivity act = target;
                // Reads the file with ArtworkTask mode 0; completion is handled by a
                // FileActionCallback for the same file.
                PhoneLightActivity.runBusyTask(act, "\u6b63\u5728\u8bfb\u53d6\u4f5c\u54c1\u2026", new ArtworkTask(targetFile, 0), null,
                        new InstallerStepCallback(act, targetFile, 4), 12);
                break;
            }
            case 1: {
                PhoneLightActivity act = target;
                // The confirm action is a mode 5 WorkAction, so confirming runs the default submit
                // branch.
                PhoneBinding.showDialog(act, "\u5206\u4eab\u5230\u706f\u8bed\u7d20\u6750\u5e93",
                        "\u63d0\u4ea4\u540e\u7531\u7ba1\u7406\u5458\u5ba1\u6838\uff0c\u901a\u8fc7\u540e\u6240\u6709\u4eba\u90fd\u80fd\u770b\u5230\u548c\u4e0b\u8f7d\u3002\u8bf7\u4ec5\u5206\u4eab\u4f60\u6709\u6743\u516c\u5f00\u5206\u53d1\u7684\u4f5c\u54c1\u3002",
                        "\u786e\u8ba4\u5e76\u63d0\u4ea4", false, "\u53d6\u6d88", null, null, null, 0, null,
                        new WorkAction(act, targetFile, 5), 2000);
                break;
            }
            case 2:
                // Stored before launching because the scan result arrives later in the activity
                // and needs to know which file it belongs to.
                target.pendingFile = targetFile;
                IntentIntegrator actRes = new IntentIntegrator(target);
                actRes.setCaptureActivity(PhoneScanActivity.class);
                // Accepts only QR codes, turns off the beep, and leaves the scan orientation
                // unlocked.
                actRes.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
                actRes.addExtra("PROMPT_MESSAGE", "扫描车机「添加本地作品」二维码");
                actRes.addExtra("BEEP_ENABLED", Boolean.FALSE);
                actRes.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                actRes.initiateScan();
                break;
            case 3:
                target.pendingFile = targetFile;
                // Lets the user pick where to save, with the file's own name suggested; request
                // code 72 identifies this result when it returns.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/octet-stream")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, targetFile.getName());
                target.startActivityForResult(intent, 72);
                break;
            case 4: {
                PhoneLightActivity act = target;
                // On a successful delete, any open dialog is closed and the UI is rebuilt at the
                // current scroll offset; if scrollView was never set, an uninitialized-property
                // error is thrown. On failure, an error message is shown instead.
                if (targetFile.delete()) {
                    DismissAwareDialog dialog = act.dialog;
                    if (dialog != null) dialog.dismiss();
                    View scrollTemp = act.scrollView;
                    if (scrollTemp == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("scroll");
                        throw null;
                    }
                    act.rebuildUi(scrollTemp.getScrollY());
                } else {
                    act.showFeedback("删除失败，请重试", true);
                }
                break;
            }
            // The confirmation dialog is dismissed before the submit task (ArtworkTask mode 1)
            // starts.
            default: {
                PhoneLightActivity act = target;
                DismissAwareDialog dialog = act.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                PhoneLightActivity.runBusyTask(
                        act,
                        "正在提交审核…",
                        new ArtworkTask(targetFile, 1),
                        null,
                        new UiCallback(act, 9),
                        12);
            }
        }
        return unitVal;
    }
}
