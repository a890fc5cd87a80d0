/*
 * Callback whose kind selects one of four jobs, with three untyped slots whose meaning depends on
 * the kind. Kind 0 saves install-recovery progress to SharedPreferences. Kind 1 applies a list
 * selection, and kind 2 builds a pair of frames. Any other kind replaces the video on one side of
 * a PhoneLightActivity.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.zalmevik.installer.PhoneLightActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class PhoneLightTask implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public PhoneLightTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                SharedPreferences.Editor edit = ((SharedPreferences) this.first).edit();
                // A null argument clears the repair entry; any other string replaces it.
                if (str == null) {
                    edit.remove("phoneInstallationRepair");
                } else {
                    edit.putString("phoneInstallationRepair", str);
                }
                RemoteSessionInfo remoteSessionInfo = (RemoteSessionInfo) ((ActionTask) this.third).invoke();
                if (remoteSessionInfo != null) {
                    // The recovery JSON is written when either a repair string or a session
                    // version exists, and removed only when both are null. A null session leaves
                    // the stored recovery entry untouched.
                    if (str != null || remoteSessionInfo.version != null) {
                        edit.putString("phoneInstallRecovery", remoteSessionInfo.toJson());
                    } else {
                        edit.remove("phoneInstallRecovery");
                    }
                }
                // commit() is synchronous, so a failed write stops here with an exception, and the
                // refresh below runs only after both keys are saved.
                if (!edit.commit()) {
                    throw new IllegalStateException("无法保存恢复进度，已停止操作");
                }
                InstallFlow.refreshRecoveryState((Context) this.second);
                return unit;
            case 1:
                // The index selects an entry from the list in second; an index outside the list
                // throws from List.get before anything changes.
                int intValue = ((Integer) obj).intValue();
                ((OuterPattern) this.first).pattern = ((PatternSnapshot) ((List) this.second).get(intValue)).id;
                ((TextRefreshTask) this.third).invoke();
                return unit;
            case 2:
                long longValue = ((Long) obj).longValue();
                byte[] invoke = (byte[]) ((FrameProducer) this.first).invoke(Long.valueOf(longValue));
                FrameProducer frameProducer = (FrameProducer) this.second;
                // The second frame comes from the optional second producer. When that producer is
                // absent or yields null, the fixed bytes in third are used, so only the first
                // element of the result can be null.
                byte[] bArr = frameProducer != null ? (byte[]) frameProducer.invoke(Long.valueOf(longValue)) : null;
                if (bArr == null) {
                    bArr = (byte[]) this.third;
                }
                return new byte[][]{invoke, bArr};
            default:
                kotlin.Pair pair = (kotlin.Pair) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(pair, "<destruct>");
                long longValue2 = ((Number) pair.getFirst()).longValue();
                String str2 = (String) pair.getSecond();
                PhoneLightActivity phoneLightActivity = (PhoneLightActivity) this.first;
                LinkedHashMap linkedHashMap = phoneLightActivity.videoClips;
                VideoLightSide videoLightSide = (VideoLightSide) kotlin.collections.MapsKt.getValue(linkedHashMap, (Side) this.second);
                Uri uri = videoLightSide.uri;
                videoLightSide.uri = (Uri) this.third;
                videoLightSide.duration = longValue2;
                videoLightSide.start = 0L;
                // The clip starts at 0 and ends at most 15000 ms in. For example, a 42000 ms video
                // ends at 15000, while an 8000 ms one ends at 8000.
                videoLightSide.end = Math.min(longValue2, 15000L);
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str2, "<set-?>");
                videoLightSide.label = str2;
                phoneLightActivity.saveDraft2();
                if (uri != null) {
                    // Keep the read permission while another side still uses the same video.
                    boolean z = false;
                    // The scan runs after this side's uri was replaced, so this side no longer
                    // counts as a user of the old video.
                    Collection collection = linkedHashMap.values();
                    if (collection == null || !collection.isEmpty()) {
                        Iterator it = collection.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                if (kotlin.jvm.internal.Intrinsics.areEqual(((VideoLightSide) it.next()).uri, uri)) {
                                    z = true;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    if (!z) {
                        try {
                            // Flag 1 is the read grant. Any failure to release it is ignored, so
                            // the UI update below still happens.
                            phoneLightActivity.getContentResolver().releasePersistableUriPermission(uri, 1);
                        } catch (Throwable unused) {
                        }
                    }
                }
                View view = phoneLightActivity.scrollView;
                if (view != null) {
                    // The UI is rebuilt with the current scroll offset so the list keeps its
                    // place.
                    phoneLightActivity.rebuildUi(view.getScrollY());
                    return unit;
                }
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("scroll");
                throw null;
        }
    }
}
