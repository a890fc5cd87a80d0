/*
 * Bundles many small callbacks into one Function1: the constructor stores a receiver, a payload
 * and a mode, and invoke casts both to the types that mode expects and runs that single action.
 * The modes cover a vehicle-match test on a JSON object, clicking an installer button by index,
 * reporting download progress, building the preview dialog for a light work, updating pattern,
 * choice and user selections, confirming a package removal, and forwarding handshake failure, open
 * or message events to a WebSocket listener. Any throwable raised inside a mode, checked or not,
 * leaves invoke unchanged through sneakyThrow.
 */
package app.installer;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.PhoneLightActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.rtc.StandbyRoute;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import kotlin.Triple;

public final class InstallerStepCallback implements Function1 {
    /**
     * Selects the branch in invoke; values 0 to 10 have their own cases, and any other value falls
     * to the default, which treats the argument as a WebSocket listener and delivers a message.
     */
    public final int mode;
    /**
     * Receiver and payload have no fixed type; each mode casts them, so a mismatched mode and
     * object pair only fails at invoke time with a ClassCastException.
     */
    public final Object receiver;
    public final Object payload;

    public InstallerStepCallback(Object receiver, Object payload, int mode) {
        this.mode = mode;
        this.receiver = receiver;
        this.payload = payload;
    }

    /**
     * Returns a Boolean for mode 0 and Unit for every other mode.
     */
    @Override
    public final Object invoke(Object arg) {
        try {
            switch (mode) {
                case 0: {
                    String str = (String) arg;
                    // Looks up the child object keyed by the argument and compares its vehicle
                    // field with the payload string. getJSONObject throws JSONException for a
                    // missing key, which escapes invoke unwrapped, while a missing vehicle field
                    // gives optString's default instead of an exception.
                    return Intrinsics.areEqual(((JSONObject) receiver).getJSONObject(str).optString("vehicle"), (String) payload);
                }
                case 1: {
                    InstallerActivity installerActivity = (InstallerActivity) receiver;
                    Object obj = payload;
                    int index = (Integer) arg;
                    // Clicks are dropped while the activity is not started, is finishing, or while
                    // InstallFlow reports busy, so a trigger arriving in any of those states does
                    // nothing.
                    if (installerActivity.started && !installerActivity.isFinishing()) {
                        if (!InstallFlow.busy) {
                            List enabledButtons = installerActivity.getEnabledButtons();
                            // getOrNull returns null for an index outside the payload list, so an
                            // out-of-range index is ignored instead of throwing.
                            View view = (Button) CollectionsKt.getOrNull((List) obj, index);
                            View view2 = null;
                            if (view != null) {
                                // The button must be in the activity's enabled list and also
                                // report itself enabled; if either check fails, view2 stays null
                                // and no click happens.
                                if (enabledButtons.contains(view) && view.isEnabled()) {
                                    view2 = view;
                                }
                                if (view2 != null) {
                                    view2.performClick();
                                }
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    Integer num = (Integer) arg;
                    InstallDiagnostics installDiagnostics = (InstallDiagnostics) receiver;
                    int intValue = num.intValue();
                    // Stores the incoming value unscaled before the status text is built from it.
                    installDiagnostics.progress = intValue;
                    // Scales progress into the 42 to 70 percent band of the overall status: 50
                    // gives 50*28/100 = 14, plus 42 = 56; integer division drops fractions, so 99
                    // gives 27 + 42 = 69. The payload string is inserted into the text, and the
                    // raw value is passed as the second argument.
                    InstallFlow.postStatus("正在下载 ZalmeVik " + ((String) payload) + "：" + (((intValue * 28) / 100) + 42) + "%", num);
                    return Unit.INSTANCE;
                }
                case 3: {
                    // Forwards the value to the wrapped function first, then saves a draft on the
                    // payload activity.
                    Integer num = (Integer) arg;
                    num.intValue();
                    ((Function1) receiver).invoke(num);
                    ((PhoneLightActivity) payload).saveDraft2();
                    return Unit.INSTANCE;
                }
                case 4: {
                    Triple work = (Triple) arg;
                    // Rejects a null work item before any of its fields are read.
                    Intrinsics.checkNotNullParameter(work, "<destruct>");
                    byte[] bytes = (byte[]) work.getSecond();
                    boolean allSides = (Boolean) work.getThird();
                    PhoneLightActivity phoneLightActivity = (PhoneLightActivity) receiver;
                    LinearLayout linearLayout = new LinearLayout(phoneLightActivity);
                    // Vertical column holding one card per side, then the optional pause button
                    // and the hint label; it becomes the dialog body.
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // The start time, ObjectRef and LongRef created here are handed to every preview's
                    // frame source and to the pause action, so all of them receive the same
                    // instances.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    Ref.ObjectRef usingPool = new Ref.ObjectRef();
                    Ref.LongRef timing = new Ref.LongRef();
                    // Work data longer than 12160 bytes turns on animated playback in each preview
                    // and adds a pause button below the cards.
                    boolean requiresPlaybackPreview = bytes.length > 12160;
                    ArrayList arrayList = new ArrayList();
                    // The front side is always shown; the others only when the work covers all sides
                    for (Object obj : Side.ENTRIES) {
                        Side side = (Side) obj;
                        if (side == Side.FRONT || allSides) {
                            arrayList.add(obj);
                        }
                    }
                    // Presized to the number of selected sides; it collects the preview views for
                    // the pause action.
                    ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                    for (Iterator it = arrayList.iterator(); it.hasNext(); ) {
                        Side side3 = (Side) it.next();
                        PixelPreviewView pixelPreviewView = new PixelPreviewView(phoneLightActivity, side3);
                        pixelPreviewView.animating = requiresPlaybackPreview;
                        // Byte offset of this side's pixels inside each frame
                        int offset = side3 == Side.FRONT ? 0 : 10192;
                        pixelPreviewView.pixelSource = new TimedFrameSource(usingPool, elapsedRealtime, timing, bytes, offset, side3);
                        // The front side gets its own title; every other side shares the second
                        // title.
                        LinearLayout card = phoneLightActivity.buildCard(side3 == Side.FRONT ? "前灯 · 364×28" : "后灯 · 246×8，四段显示", pixelPreviewView.buildSideLayout(true), true);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        Context context = linearLayout.getContext();
                        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                        // Leaves a 12 dp gap below each card.
                        layoutParams.bottomMargin = PhoneBinding.dpToPx(context, 12);
                        linearLayout.addView(card, layoutParams);
                        arrayList2.add(pixelPreviewView);
                    }
                    if (requiresPlaybackPreview) {
                        // usingPool2 is passed to WorkTask while still empty and is filled with
                        // the pause button right after the button is built.
                        Ref.ObjectRef usingPool2 = new Ref.ObjectRef();
                        Button pauseButton = PhoneBinding.createTintButton(phoneLightActivity, "暂停预览", new WorkTask(usingPool, timing, arrayList2, usingPool2, 1));
                        usingPool2.element = pauseButton;
                        PhoneBinding.addWithBottomMargin(linearLayout, pauseButton, 16);
                    }
                    File file = (File) payload;
                    Button shareButton = PhoneBinding.createTintButton(phoneLightActivity, "分享到灯语素材库", new WorkAction(phoneLightActivity, file, 1));
                    shareButton.setTextSize(12.0f);
                    shareButton.setPadding(phoneLightActivity.dp(8), 0, phoneLightActivity.dp(8), 0);
                    String name = (String) work.getFirst();
                    // The delete action receives the work name and its file; the name is read
                    // before the null check further down.
                    Button deleteButton = PhoneBinding.createTintButton(phoneLightActivity, "删除作品", new LightUploadTask(phoneLightActivity, name, file));
                    deleteButton.setTextSize(12.0f);
                    deleteButton.setTextColor(Theme.palette.danger);
                    Context context2 = deleteButton.getContext();
                    Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
                    deleteButton.setBackground(PhoneBinding.createRippleBackground(context2, Theme.palette.dangerFill, 12));
                    LinearLayout linearLayout2 = new LinearLayout(phoneLightActivity);
                    // Zero widths with weights 1.5 and 1.0 split the row 60 to 40 between share
                    // and delete, with a 10 dp gap after share.
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f);
                    layoutParams2.setMarginEnd(phoneLightActivity.dp(10));
                    linearLayout2.addView(shareButton, layoutParams2);
                    linearLayout2.addView(deleteButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    PhoneBinding.addWithBottomMargin(linearLayout, PhoneBinding.createLabel(phoneLightActivity, "与车机连接同一 Wi-Fi，在车机「光语市场 → 我的创作」点「添加本地作品」。", 13, Theme.palette.secondary, 16), 16);
                    // Throws if the work name is null, since it becomes the dialog title.
                    Intrinsics.checkNotNull(name);
                    // Keeps the dialog on the activity; file actions built with modes 2 and 3 are
                    // passed as dialog callbacks together with the content column and the button
                    // row.
                    phoneLightActivity.dialog = PhoneBinding.showDialog(phoneLightActivity, name, "", "导出作品文件", false, null, "扫码发送到车机", new WorkAction(phoneLightActivity, file, 2), linearLayout, 400, linearLayout2, new WorkAction(phoneLightActivity, file, 3), 48);
                    return Unit.INSTANCE;
                }
                case 5: {
                    int index = (Integer) arg;
                    // ENTRIES.get throws IndexOutOfBoundsException for an index outside the motion
                    // list.
                    PatternMotion patternMotion = (PatternMotion) PatternMotion.ENTRIES.get(index);
                    OuterPattern outerPattern = (OuterPattern) receiver;
                    Intrinsics.checkNotNullParameter(patternMotion, "<set-?>");
                    outerPattern.motion = patternMotion;
                    ((TextRefreshTask) payload).invoke();
                    return Unit.INSTANCE;
                }
                case 6: {
                    Integer num = (Integer) arg;
                    int intValue = num;
                    ((ChoiceButton) receiver).select(intValue);
                    ((Function1) payload).invoke(num);
                    return Unit.INSTANCE;
                }
                case 7: {
                    int iIntValue = (Integer) arg;
                    // The index selects a user from the payload's items; that user's id becomes
                    // the selection, and the package list is reloaded for it.
                    int id = ((User) ((DeviceProfile) payload).items.get(iIntValue)).id;
                    CleanerController residueCleanerView = (CleanerController) receiver;
                    residueCleanerView.selectedUser = id;
                    residueCleanerView.refreshPackages();
                    return Unit.INSTANCE;
                }
                case 8: {
                    // Only an argument of exactly 1 sets the flag; 0 or any other value passes
                    // false.
                    boolean z = ((Integer) arg).intValue() == 1;
                    ((CleanerController) receiver).confirmRemove((PackageEntry) payload, z);
                    return Unit.INSTANCE;
                }
                case 9: {
                    WebSocketListener webSocketListener = (WebSocketListener) arg;
                    Intrinsics.checkNotNullParameter(webSocketListener, "it");
                    // Reports the payload exception with a null third argument.
                    webSocketListener.onFailure((StandbyRoute) receiver, (Exception) payload, null);
                    return Unit.INSTANCE;
                }
                case 10: {
                    WebSocketListener webSocketListener = (WebSocketListener) arg;
                    Intrinsics.checkNotNullParameter(webSocketListener, "it");
                    webSocketListener.onOpen((StandbyRoute) receiver, (Response) payload);
                    return Unit.INSTANCE;
                }
                default: {
                    // Reached by every mode outside 0 to 10; the payload is delivered as a text
                    // message.
                    WebSocketListener webSocketListener = (WebSocketListener) arg;
                    Intrinsics.checkNotNullParameter(webSocketListener, "it");
                    webSocketListener.onMessage((StandbyRoute) receiver, (String) payload);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw only lets the compiler see that the
            // catch block ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable is rethrown as is, with no
        // wrapping.
        throw (T) thrown;
    }
}
