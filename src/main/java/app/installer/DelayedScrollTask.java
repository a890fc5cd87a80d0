/*
 * A Runnable that does one of two jobs, chosen by kind. For kinds 0 and 1 it scrolls a
 * PhoneActivity's or PhoneLightActivity's ScrollView to a saved vertical offset. For any other
 * kind it acts as a delayed timeout check on a CleanerController operation. kind also fixes the
 * type target is cast to, and scrollY doubles as the operation id in the timeout case.
 */
package app.installer;

import android.view.KeyEvent;
import android.widget.ScrollView;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhoneLightActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DelayedScrollTask implements Runnable {
    public final KeyEvent.Callback target;
    /**
     * Vertical pixel offset for kinds 0 and 1; for every other kind it is compared with
     * CleanerController.generation instead.
     */
    public final int scrollY;
    public final int kind;

    public DelayedScrollTask(KeyEvent.Callback target, int scrollY, int kind) {
        this.kind = kind;
        this.target = target;
        this.scrollY = scrollY;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ScrollView scroll = ((PhoneActivity) target).scrollView;
                if (scroll == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                // x is always 0, so only the vertical position is restored.
                scroll.scrollTo(0, scrollY);
                return;
            }
            case 1: {
                ScrollView scroll = ((PhoneLightActivity) target).scroll;
                if (scroll == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                scroll.scrollTo(0, scrollY);
                return;
            }
            default: {
                // Gives up on the operation if it is still the pending one after the delay.
                CleanerController cleaner = (CleanerController) target;
                // Both conditions must hold: if the id differs or scanning is already false, the
                // delayed task does nothing.
                if (cleaner.generation == scrollY && cleaner.scanning) {
                    cleaner.stopWithMessage("\u64cd\u4f5c\u8d85\u65f6\uff0c\u7ed3\u679c\u672a\u786e\u8ba4\u3002\u8bf7\u91cd\u65b0\u626b\u63cf\u540e\u518d\u64cd\u4f5c\u3002");
                }
                return;
            }
        }
    }

}
