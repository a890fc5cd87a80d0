/*
 * Actions on PhonePairActivity chosen by kind: close, go back, re-render, ask to unbind, perform
 * the unbind, or launch the QR scanner. Kind 1 only shows a confirmation dialog whose confirm
 * action is a new PairTask of kind 5. That task falls into the default branch, which unbinds on a
 * background thread. The job stage field blocks a second unbind, and blocks scanning while
 * connecting.
 */
package app.installer;

import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.PhoneScanActivity;

import java.util.Arrays;

import org.json.JSONObject;

import kotlin.Unit;
import com.google.zxing.integration.android.IntentIntegrator;
import kotlin.jvm.functions.Function0;

public final class PairTask implements Function0 {
    public final int kind;
    public final PhonePairActivity phonePairActivity;

    public PairTask(PhonePairActivity activity, int kind) {
        this.kind = kind;
        this.phonePairActivity = activity;
    }

    @Override
    public final Object invoke() {
        Unit INSTANCE = Unit.INSTANCE;
        PhonePairActivity activity;
        PairingState job;
        switch (this.kind) {
            case 0:
                this.phonePairActivity.finish();
                return INSTANCE;

            case 1:
                activity = this.phonePairActivity;
                PhoneBinding.showDialog(activity, "解除车辆绑定", "解除后，此手机将无法查看该车辆。再次使用需重新扫描车机二维码；其他已绑定设备不受影响。", "解除绑定", true, null, null, null, null, 0, null, new PairTask(activity, 5), 2016);
                return INSTANCE;

            case 4:
                this.phonePairActivity.render();
                return INSTANCE;

            default:
                job = this.phonePairActivity.job;
                // A stored binding snapshot is required; without one nothing changes and no thread
                // starts.
                if (!job.stage.equals("unbinding")) {
                    JSONObject snapshot = PhoneBinding.SEALED.loadSnapshot(job.context);
                    if (snapshot != null) {
                        // Stage and message are set before the worker starts, so a repeat tap sees
                        // "unbinding" and is ignored.
                        job.stage = "unbinding";
                        job.message = "";
                        PairTask session = job.session;
                        if (session != null) {
                            // job.session, when set, runs before the worker thread is started.
                            session.invoke();
                        }

                        (new Thread(new ActionRunnable(job, snapshot, 4))).start();
                    }
                }

                return INSTANCE;

            case 3:
                this.phonePairActivity.handleBack();
                return INSTANCE;

            case 2:
                activity = this.phonePairActivity;
                job = activity.job;
                if (!job.stage.equals("connecting")) {
                    // The scan screen is PhoneScanActivity limited to QR_CODE, with a prompt,
                    // beeping off and orientation unlocked.
                    IntentIntegrator intentBuilder = new IntentIntegrator(activity);
                    intentBuilder.setCaptureActivity(PhoneScanActivity.class);
                    intentBuilder.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
                    intentBuilder.addExtra("PROMPT_MESSAGE", "扫描车机 ZalmeVik 的手机配对二维码");
                    intentBuilder.addExtra("BEEP_ENABLED", false);
                    intentBuilder.addExtra("SCAN_ORIENTATION_LOCKED", false);
                    intentBuilder.initiateScan();
                }

                return INSTANCE;
        }
    }
}
