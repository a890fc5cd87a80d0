/*
 * Bundles an index with up to three untyped objects, and when invoke() runs it casts them to the types
 * that index needs and performs that action. The actions are: reconnecting the installer, filling
 * in a detected hotspot address, copying a file to a content URI, picking a looping text-preview
 * frame, removing an overlay, rescheduling a preview ticker, choosing between two callbacks, or
 * starting or confirming residue cleanup. The constructor takes the objects first and the index
 * last, and their order must match what the chosen branch casts, or a ClassCastException comes out
 * of invoke(). Any throwable, including checked I/O errors from the copy, leaves invoke() unchanged through
 * rethrow.
 */
package app.installer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerCleanerActivity;
import com.zalmevik.installer.PhoneLightActivity;

import adbwifi.VehicleBinding;
import app.installer.util.InstallUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;

// Runs one of several deferred actions, chosen by index.
public final class DispatchTask implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke(); every value other than 0 to 7 falls through to the default
     * branch.
     */
    public final int index;
    /**
     * first, second and third have no fixed type: each branch casts them on its own, so the same
     * slot holds an activity in one branch and a view in another.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask(Object obj, Object obj2, Object obj3, int i) {
        this.index = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.index) {
                case 0: {
                    InstallerActivity activity = (InstallerActivity) this.first;
                    InstallPhase phase = (InstallPhase) this.second;
                    SharedPreferences prefs = (SharedPreferences) this.third;
                    // Reconnects only while the activity is neither destroyed nor finishing and
                    // InstallFlow.busy is clear; otherwise the deferred call does nothing and
                    // still returns normally.
                    if (!activity.isDestroyed() && !activity.isFinishing() && !InstallFlow.busy) {
                        InstallerActivity.connect(activity, prefs, false, phase, 8);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                case 1: {
                    InstallerCleanerActivity cleanerActivity = (InstallerCleanerActivity) this.first;
                    TextView status = (TextView) this.second;
                    TextView summary = (TextView) this.third;
                    Object gateway;
                    // A missing route or gateway is turned into an exception, caught at once and
                    // stored in gateway as a wrapper, so this branch never throws and only chooses
                    // between filling the host field and showing a hint.
                    try {
                        Connection route = InstallUtils.findWifiRoute(cleanerActivity);
                        gateway = route != null ? route.gateway : null;
                        if (gateway == null) {
                            throw new IllegalArgumentException("请先连接车机热点，再点自动识别。若通过路由器连接，请在高级连接设置中填写车机地址。");
                        }
                    } catch (Throwable e2) {
                        gateway = kotlin.ResultKt.createFailure(e2);
                    }
                    Throwable e3 = gateway instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) gateway).exception : null;
                    // The success path casts gateway back to String, which holds only when no
                    // wrapper was stored in the catch above.
                    if (e3 == null) {
                        String host2 = (String) gateway;
                        cleanerActivity.hostInput.setText(host2);
                        InstallerCleanerActivity.bindEndpoint(summary, cleanerActivity);
                        // Hides any hint left by an earlier failed attempt.
                        status.setVisibility(View.GONE);
                    } else {
                        status.setText("未识别到热点，请手动填写地址。");
                        status.setVisibility(View.VISIBLE);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                case 2: {
                    File file = (File) this.third;
                    // openOutputStream can return null for the URI, and that case ends in the
                    // IllegalStateException at the bottom instead of a copy.
                    OutputStream output = ((PhoneLightActivity) this.first).getContentResolver().openOutputStream((Uri) this.second);
                    if (output != null) {
                        Throwable th = null;
                        long copied;
                        try {
                            FileInputStream input = new FileInputStream(file);
                            try {
                                // Copies in 8 KiB chunks until read returns -1 and counts the
                                // bytes written; a 20000-byte file goes out as 8192, 8192 and 3616
                                // bytes and returns 20000.
                                byte[] buffer = new byte[8192];
                                copied = 0;
                                for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                    output.write(buffer, 0, read);
                                    copied += read;
                                }
                            } catch (Throwable th2) {
                                try {
                                    throw th2;
                                } catch (Throwable th3) {
                                    // The original throwable is rethrown after
                                    // VehicleBinding.closeFinally is given the input stream.
                                    VehicleBinding.closeFinally(input, th2);
                                    throw th3;
                                }
                            }
                            input.close();
                        } catch (Throwable th4) {
                            th = th4;
                            try {
                                throw th;
                            } catch (Throwable th5) {
                                // The same pattern for the output stream: any failure in the copy
                                // or in closing the input gets here and is rethrown after the
                                // output is handed over.
                                VehicleBinding.closeFinally(output, th);
                                throw th5;
                            }
                        }
                        output.close();
                        return Long.valueOf(copied);
                    } else {
                        throw new IllegalStateException("Required value was null.");
                    }
                }
                case 3: {
                    // The preview loops every textLength seconds, and the modulo picks the
                    // position inside the current loop; with textLength 3 and 7500 ms elapsed,
                    // loopMs is 3000 and the frame is asked for at 1500 ms.
                    long loopMs = ((PhoneLightActivity) this.first).textLength * 1000L;
                    TextPreview preview = (TextPreview) ((kotlin.jvm.internal.Ref.ObjectRef) this.second).element;
                    long elapsed = (SystemClock.elapsedRealtime() - ((kotlin.jvm.internal.Ref.LongRef) this.third).element) % loopMs;
                    return (byte[]) preview.frame.invoke(Long.valueOf(elapsed), Long.valueOf(loopMs));
                }
                case 4: {
                    Button playButton = (Button) this.third;
                    ((FrameLayout) this.first).removeView((LinearLayout) this.second);
                    playButton.setVisibility(View.VISIBLE);
                    return kotlin.Unit.INSTANCE;
                }
                case 5: {
                    kotlin.jvm.internal.Ref.ObjectRef stageRef = (kotlin.jvm.internal.Ref.ObjectRef) this.first;
                    VideoPreviewView stage = (VideoPreviewView) stageRef.element;
                    PreviewTicker ticker = (PreviewTicker) this.second;
                    // Removing the pending post first keeps at most one copy of the ticker queued;
                    // it is posted again after 120 ms only while started is true, so clearing
                    // started ends the chain.
                    stage.removeCallbacks(ticker);
                    if (((PhoneLightActivity) this.third).started) {
                        ((VideoPreviewView) stageRef.element).postDelayed(ticker, 120L);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                case 6: {
                    PublishedApk state = (PublishedApk) this.first;
                    (state != null ? (kotlin.jvm.functions.Function0) this.second : (kotlin.jvm.functions.Function0) this.third).invoke();
                    return kotlin.Unit.INSTANCE;
                }
                case 7: {
                    CleanerController host = (CleanerController) this.first;
                    VehicleState target = (VehicleState) this.third;
                    PackageEntry entry = target.binding;
                    // The progress message names the package being checked and cleaned.
                    host.startScan("正在核对并清理 " + entry.packageName + "，请保持页面打开…", false, new BackgroundTask(host, (PackageCleaner) this.second, target), new CommandCompletionHandler(host, 0));
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    CleanerController host = (CleanerController) this.first;
                    // Taps are ignored while a scan or clean is running, so no second removal can
                    // start over it.
                    if (!host.scanning && !host.cleaning) {
                        PackageEntry sharedApp = (PackageEntry) this.second;
                        // Apps without a shared UID, and shared-UID apps with any protection
                        // reason, go straight to confirmRemove; only unprotected shared-UID apps
                        // get the two-option menu.
                        if (!sharedApp.sharedUid || sharedApp.protectionReason.length() > 0) {
                            host.confirmRemove(sharedApp, true);
                        } else {
                            View row = (View) ((kotlin.jvm.internal.Ref.ObjectRef) this.third).element;
                            // The order of these labels fixes the position of each choice in the
                            // menu: uninstall directly first, clear data then uninstall second.
                            List options = kotlin.collections.CollectionsKt.listOf(new String[]{"直接卸载（不预先清数据）", "清除数据并卸载"});
                            PopupMenu.show(new PopupMenu(row, null, 0, 58), "共享 UID 应用", options, 0, new InstallerStepCallback(host, sharedApp, 8), 28);
                        }
                    }
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves invoke() unchanged; the throw keyword only tells
            // the compiler this path ends.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so nothing is checked and the original throwable
        // propagates; the RuntimeException return type is never produced and only lets callers
        // write throw.
        throw (T) thrown;
    }
}
