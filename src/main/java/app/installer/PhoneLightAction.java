/*
 * Wraps a PhoneLightActivity and an index into a no-argument callback that reads and changes the
 * activity's shared editing state (page, side, indexes, specs, playback), then rebuilds its UI or
 * starts generation. Most branches return Unit, but index 6 returns the activity's preferences and
 * index 8 a files directory, so callers use the result according to the index. The default branch
 * is the generate step. On the text page it checks that every side's text fits, picks a title and
 * opens a dialog that carries index 2. On the video page it may ask before generating the front
 * only.
 */
package app.installer;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import app.remote.RemoteStatusKt;
import com.zalmevik.installer.PhoneLightActivity;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

// Runs one of the light creation screen's actions, chosen by index.
public final class PhoneLightAction implements Function0 {

    /**
     * Chosen when the action is built; the dialogs below create new instances with indexes 0, 1
     * and 2 to reuse these branches.
     */
    public final int actionIndex;
    public final PhoneLightActivity activity;

    public PhoneLightAction(PhoneLightActivity activity, int actionIndex) {
        this.actionIndex = actionIndex;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Side rear = Side.REAR;
        Side front = Side.FRONT;
        int specIndex = 0;
        Unit unit = Unit.INSTANCE;
        PhoneLightActivity activity = this.activity;
        switch (this.actionIndex) {
            case 0:
                // Switches editing to the rear side; rebuildUi then shows it.
                activity.side = rear;
                activity.rebuildUi(0);
                return unit;
            case 1:
                activity.startGeneration(false);
                return unit;
            case 2:
                // The draft is saved before generation starts with true, and this is the only
                // branch that passes true.
                activity.saveDraft2();
                activity.startGeneration(true);
                return unit;
            case 3:
                // Changing page resets to the front side and to the first outer and middle
                // entries, so indexes from the other page never carry over.
                activity.page = "文字创作";
                activity.side = front;
                activity.outerIndex = 0;
                activity.middleIndex = 0;
                activity.rebuildUi(0);
                return unit;
            case 4:
                activity.page = "视频创作";
                activity.side = front;
                activity.outerIndex = 0;
                activity.middleIndex = 0;
                activity.rebuildUi(0);
                return unit;
            case 5:
                // Playback is stopped and any running work is cancelled before the system document
                // picker opens; its result returns to the activity with request code 71.
                VideoEditorTask videoEditorTask = activity.playbackController;
                if (videoEditorTask != null) {
                    videoEditorTask.invoke();
                }
                activity.cancelIfRunning();
                activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").setType("video/*").addCategory("android.intent.category.OPENABLE"), 71);
                return unit;
            case 6:
                // Returns the activity's private preferences file light-creation instead of Unit.
                return activity.getSharedPreferences("light-creation", Context.MODE_PRIVATE);
            case 7:
                Function0 runnable = activity.playbackJob;
                if (runnable != null) {
                    runnable.invoke();
                }
                return unit;
            case 8:
                File file = new File(activity.getFilesDir(), "light-creations");
                // The mkdirs result is ignored, so an existing directory is fine; the File is
                // returned either way.
                file.mkdirs();
                return file;
            default:
                // Any index above 8 or below 0 runs the generate step.
                PhoneLightActivity phoneActivity = this.activity;
                if (Intrinsics.areEqual(phoneActivity.page, "文字创作")) {
                    // While a task is pending, the text-page branch does nothing and only Unit is
                    // returned.
                    if (phoneActivity.pendingTask == null) {
                        LinkedHashMap map = phoneActivity.textSpecs;
                        List frontSpecs = RemoteStatusKt.singletonListOf(MapsKt.getValue(map, front));
                        List middleSpecs = phoneActivity.middleSpecs;
                        String title = null;
                        if (!phoneActivity.splitMiddle) {
                            middleSpecs = null;
                        }
                        // The list always starts with the front spec at index 0. With splitMiddle
                        // it continues with the middle specs, otherwise with the single rear spec,
                        // so two middle specs give three entries and no split gives two.
                        List all2 = CollectionsKt.plus(frontSpecs,
                                middleSpecs == null ? RemoteStatusKt.singletonListOf(MapsKt.getValue(map, rear)) : middleSpecs);
                        // Find the first side whose text does not fit
                        Iterator range2 = new IntProgression(0, all2.size() - 1, 1).iterator();
                        Object value;
                        int n0;
                        // Index 0 is laid out as the front side and every later index as the rear
                        // side; the loop stops at the first index whose layers do not fit, or
                        // yields null when all of them fit.
                        do {
                            if (!range2.hasNext()) {
                                value = null;
                                break;
                            }
                            value = range2.next();
                            n0 = ((Number) value).intValue();
                        } while (!PhoneBinding.buildCodeLayers(n0 == 0 ? front : rear, (TextLightSide) all2.get(n0), null).overflow);
                        Integer num = (Integer) value;
                        if (num != null) {
                            // Jumps the editor to the failing side; with split middle specs, index
                            // 1 selects middle entry 0 and index 2 selects entry 1.
                            phoneActivity.side = num.intValue() == 0 ? front : rear;
                            List list6 = phoneActivity.middleSpecs;
                            if ((!phoneActivity.splitMiddle ? null : list6) != null && num.intValue() > 0) {
                                phoneActivity.middleIndex = num.intValue() - 1;
                            }
                            phoneActivity.rebuildUi(0);
                            String sl;
                            // The message prefix names the failing part: index 0 is the front
                            // light, and a later index is the rear middle section unless the
                            // middle is split, in which case 1 and 2 name the left and right
                            // middle.
                            if (num.intValue() == 0) {
                                sl = "前灯";
                            } else {
                                List list7 = phoneActivity.middleSpecs;
                                sl = (phoneActivity.splitMiddle ? list7 : null) == null ? "后灯中段"
                                        : num.intValue() == 1 ? "左中" : "右中";
                            }
                            phoneActivity.showFeedback(sl.concat("文字放不下，请精简、换行或改为滚动"), true);
                            // Returning here skips the dialog, so generation cannot begin until
                            // every side fits.
                            return unit;
                        }
                        boolean sharedDuration;
                        // The shared-duration slider appears whenever any text is visible; with no
                        // visible text it appears only if at least one outer pattern has a motion
                        // other than STILL.
                        if (!PhoneLightActivity.hasVisibleText(all2)) {
                            sharedDuration = false;
                            ArrayList outerPatterns = phoneActivity.outerPatterns;
                            if (outerPatterns == null || !outerPatterns.isEmpty()) {
                                int size = outerPatterns.size();
                                for (int j = 0; j < size; j++) {
                                    if (((OuterPattern) outerPatterns.get(j)).motion != PatternMotion.STILL) {
                                        sharedDuration = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            sharedDuration = true;
                        }
                        // Default title: first non-blank line of the text, trimmed and cut to 24 characters
                        int size = all2.size();
                        // Specs are scanned in list order and the first one that yields a
                        // candidate wins; for the text "\n  Hello world  \n" the blank first line
                        // is skipped and the title is "Hello world".
                        while (specIndex < size) {
                            Object spec = all2.get(specIndex);
                            specIndex++;
                            Iterator lines = StringsKt.lineSequence(((TextLightSide) spec).text).iterator();
                            Object line;
                            do {
                                if (!lines.hasNext()) {
                                    line = null;
                                    break;
                                }
                                line = lines.next();
                            } while (StringsKt.isBlank((String) line));
                            String firstLine = (String) line;
                            String trimmed;
                            String candidate;
                            if (firstLine != null && (trimmed = StringsKt.trim(firstLine).toString()) != null) {
                                candidate = StringsKt.take(trimmed, 24);
                            } else {
                                candidate = null;
                            }
                            if (candidate != null) {
                                title = candidate;
                                break;
                            }
                        }
                        // When no spec has a non-blank line, a fixed default title is used.
                        if (title == null) {
                            title = "外侧图案";
                        }
                        LinearLayout linearLayout = new LinearLayout(phoneActivity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        PhoneLightActivity.addTextField(phoneActivity, "作品名称", phoneActivity.textTitle, 60, linearLayout, title, new UiCallback(phoneActivity, 2), 8);
                        if (sharedDuration) {
                            // The slider spans 3 to 15 and is given textLength; UiCallback code 3
                            // receives its changes, as code 2 receives title edits.
                            phoneActivity.buildSlider("前后共用时长", phoneActivity.textLength, 3, 15, new ResultMapper(12), linearLayout, new UiCallback(phoneActivity, 3));
                        }
                        // The dialog gets 220 instead of 115 when the slider was added, and it is
                        // handed a new PhoneLightAction with index 2, which saves the draft and
                        // generates.
                        PhoneBinding.showDialog(phoneActivity, "生成前后灯作品", "", "生成", false, null, null, null, linearLayout, sharedDuration ? 220 : 115, null, new PhoneLightAction(phoneActivity, 2), 1264);
                        return unit;
                    }
                } else {
                    LinkedHashMap videoClips = phoneActivity.videoClips;
                    // Only a front clip without a rear clip triggers the question; every other
                    // combination, including no front clip, goes straight to
                    // startGeneration(false).
                    if (((VideoLightSide) MapsKt.getValue(videoClips, front)).uri != null
                            && ((VideoLightSide) MapsKt.getValue(videoClips, rear)).uri == null) {
                        // Playback stops before the dialog opens; the dialog is handed index 0
                        // (switch to the rear side) and index 1 (generate) as its actions.
                        VideoEditorTask videoEditorTask2 = phoneActivity.playbackController;
                        if (videoEditorTask2 != null) {
                            videoEditorTask2.invoke();
                        }
                        PhoneBinding.showDialog(phoneActivity, "后灯空白", "后灯还没有制作，确定只生成前灯作品吗？", "仅生成前灯", false, "取消", "去制作后灯", new PhoneLightAction(phoneActivity, 0), null, 0, null, new PhoneLightAction(phoneActivity, 1), 1808);
                    } else {
                        phoneActivity.startGeneration(false);
                    }
                }
                return unit;
        }
    }
}
