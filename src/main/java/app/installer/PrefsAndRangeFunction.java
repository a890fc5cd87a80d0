/*
 * A two-argument callback whose kind picks the behaviour and how payload is read. Kind 2 saves two
 * longs to the SharedPreferences held in payload. Kind 3 is a progress hook that aborts when the
 * check held in payload reports inactive. Kind 4 and the default search a CharSequence, from a
 * start index, for the char array or string list held in payload. The search kinds return a Pair
 * of match index and match length, or null when nothing is found.
 */
package app.installer;

import android.content.SharedPreferences;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PrefsAndRangeFunction implements kotlin.jvm.functions.Function2 {
    /**
     * Selects the branch in invoke; payload must have the type that branch casts to, or invoke throws
     * ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public PrefsAndRangeFunction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /** Kind 2: saves the phone and car codes already prompted for. */
    public final void save(long phone, long car) {
        invoke(phone, car);
    }

    @Override
    public Object invoke(Object src1, Object src2) {
        Unit object;
        switch (kind) {
            case 2:
                long rawP = (Long) src1;
                long rawC = (Long) src2;
                SharedPreferences prefs = (SharedPreferences) payload;
                // The two values are stored under "phone" and "car". apply writes in the
                // background and reports no failure, unlike commit.
                prefs.edit().putLong("phone", rawP).putLong("car", rawC).apply();
                object = Unit.INSTANCE;
                return object;

            case 3:
                String status = (String) src1;
                Integer progress = (Integer) src2;
                Intrinsics.checkNotNullParameter(status, "stage");
                kotlin.jvm.functions.Function0 activeCheck = (kotlin.jvm.functions.Function0) payload;
                // The check runs on every call, so a pause takes effect at the next progress
                // report by throwing IllegalStateException to whoever called invoke.
                boolean active = (Boolean) activeCheck.invoke();
                if (!active) {
                    throw new IllegalStateException("后台下载已暂停，下次可继续");
                }
                // Only the two verification stages change the status text; other stage names pass
                // through without effect, and the progress value is never read.
                if (status.equals("download_check") || status.equals("download_identity")) {
                    UpdateManager.setStatus("正在校验安装包…");
                }
                object = Unit.INSTANCE;
                return object;

            case 4:
                CharSequence seq = (CharSequence) src1;
                int startIndex = (Integer) src2;
                Intrinsics.checkNotNullParameter(seq, "$this$DelimitedRangesSequence");
                char[] chars = (char[]) payload;
                int idx = kotlin.text.StringsKt.indexOfAny(seq, chars, startIndex, false);
                // The length is always 1, because a single char is matched.
                return idx >= 0 ? new Pair(idx, 1) : null;

            default:
                CharSequence seq2 = (CharSequence) src1;
                int start2 = (Integer) src2;
                Intrinsics.checkNotNullParameter(seq2, "$this$DelimitedRangesSequence");
                List delims = (List) payload;
                Pair result = null;
                // With one delimiter the search goes to StringsKt.indexOf. With several, positions are
                // scanned one by one and every delimiter is tried at each.
                if (delims.size() == 1) {
                    String single = (String) kotlin.collections.CollectionsKt.single(delims);
                    int mIdx = kotlin.text.StringsKt.indexOf(seq2, single, start2, false);
                    if (mIdx >= 0) {
                        result = new Pair(mIdx, single);
                    } else {
                        result = null;
                    }
                } else {
                    // A negative start is clamped to 0.
                    int from = start2 >= 0 ? start2 : 0;
                    kotlin.ranges.IntProgression range = new kotlin.ranges.IntRange(from, seq2.length());
                    boolean isString = seq2 instanceof String;
                    boolean found;
                    int step = range.getStep();
                    int last = range.getLast();
                    if (isString) {
                        // When the range is empty for its step direction, the search ends with no
                        // match.
                        if ((step <= 0 || from > last) && (step >= 0 || last > from)) {
                            found = false;
                        } else {
                            Object matched = null;
                            while (true) {
                                // The first delimiter that passes the test at a position wins, so
                                // list order decides between delimiters that start at the same
                                // place.
                                for (Object candidate : delims) {
                                    String needle = (String) candidate;
                                    if (kotlin.text.StringsKt.regionMatches(needle, 0, (String) seq2, from, needle.length(), false)) {
                                        matched = candidate;
                                        break;
                                    }
                                }
                                if (matched == null) {
                                    // Stops after testing the last position; otherwise it advances
                                    // by step and tries every delimiter again.
                                    if (from == last) {
                                        found = false;
                                        break;
                                    }
                                    from += step;
                                } else {
                                    found = true;
                                    result = new Pair(from, (String) matched);
                                    break;
                                }
                            }
                        }
                    } else if ((step <= 0 || from > last) && (step >= 0 || last > from)) {
                        found = false;
                    } else {
                        Object matched = null;
                        while (true) {
                            for (Object candidate : delims) {
                                String needle = (String) candidate;
                                if (kotlin.text.StringsKt.regionMatches(needle, 0, seq2, from, needle.length(), false)) {
                                    matched = candidate;
                                    break;
                                }
                            }
                            if (matched == null) {
                                if (from == last) {
                                    found = false;
                                    break;
                                }
                                from += step;
                            } else {
                                found = true;
                                result = new Pair(from, (String) matched);
                                break;
                            }
                        }
                    }
                    result = found ? result : null;
                }
                if (result != null) {
                    // Converts Pair(index, delimiter) to Pair(index, delimiter length); for
                    // example, "ab" found at 1 gives Pair(1, 2).
                    return new Pair(result.getFirst(), ((String) result.getSecond()).length());
                }
                return null;
        }
    }
}
