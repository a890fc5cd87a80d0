/*
 * Reacts to edits in a text field, with mode choosing the target. With mode 0 the target is an
 * InstallerCleanerActivity, and an edit ends its idle cleaner session with a prompt to reconnect
 * and rescan. With any other mode the target is a CleanerController, and its package list is
 * refreshed on every edit. Only onTextChanged does any work.
 */
package app.installer;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.zalmevik.installer.InstallerCleanerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class InstallerAddressWatcher implements TextWatcher {
    /**
     * Cast in onTextChanged to the type that mode selects, so the pair must match or the cast
     * throws ClassCastException.
     */
    public final KeyEvent.Callback target;
    public final int mode;

    public InstallerAddressWatcher(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            case 0:
            default:
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
        switch (mode) {
            case 0:
                CleanerController cleaner = ((InstallerCleanerActivity) target).cleaner;
                if (cleaner == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cleaner");
                    throw null;
                }
                // While a scan or inspection is running the edit is ignored, so typing does not
                // stop an operation in progress.
                if (!cleaner.scanning && !cleaner.inspecting) {
                    cleaner.stopWithMessage("车机地址已改变，请重新连接并扫描。");
                }
                return;
            default:
                CleanerController cleaner2 = (CleanerController) target;
                cleaner2.refreshPackages();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch (mode) {
            case 0:
            default:
        }
    }

}
