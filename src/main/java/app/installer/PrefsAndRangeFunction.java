/*
 * A two-argument callback whose kind picks the behaviour and how payload is read. Kind 2 saves two
 * longs to the SharedPreferences held in payload. Kind 3 is a progress hook that aborts when the
 * check held in payload reports inactive. Kind 4 and the default search a CharSequence, from a
 * start index, for the char array or string list held in payload. The search kinds return a Pair
 * of match index and match length, or null when nothing is found.
 */
package app.installer;

import android.content.SharedPreferences;

import com.zalmevik.installer.PhoneApplication;

import j0.Pair;
import j0.Unit;
import u0.Intrinsics;

import java.io.Serializable;
import java.util.List;

public final class PrefsAndRangeFunction implements t0.p_2 {
    /**
     * Selects the branch in b; payload must have the type that branch casts to, or b throws
     * ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public PrefsAndRangeFunction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object b(Object src1, Serializable src2) {
        Unit object;
        switch (kind) {
            case 2:
                long rawP = (Long) src1;
                long rawC = (Long) src2;
                SharedPreferences prefs = (SharedPreferences) payload;
                ForegroundTracker tracker = PhoneApplication.foregroundTracker;
                // The two values are stored under "phone" and "car". apply writes in the
                // background and reports no failure, unlike commit.
                prefs.edit().putLong("phone", rawP).putLong("car", rawC).apply();
                object = Unit.INSTANCE;
                return object;

            case 3:
                String status = (String) src1;
                Integer progress = (Integer) src2;
                Intrinsics.checkNotNullParameter(status, "stage");
                t0.a_2 activeCheck = (t0.a_2) payload;
                // The check runs on every call, so a pause takes effect at the next progress
                // report by throwing IllegalStateException to whoever invoked b.
                boolean active = (Boolean) activeCheck.a();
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
                int idx = z0.g_2.U(seq, chars, startIndex, false);
                // The length is always 1, because a single char is matched.
                return idx >= 0 ? new Pair(idx, 1) : null;

            default:
                CharSequence seq2 = (CharSequence) src1;
                int start2 = (Integer) src2;
                Intrinsics.checkNotNullParameter(seq2, "$this$DelimitedRangesSequence");
                List delims = (List) payload;
                Pair result = null;
                // With one delimiter the search goes to z0.g_2.T. With several, positions are
                // scanned one by one and every delimiter is tried at each.
                if (delims.size() == 1) {
                    String single = (String) k0.i_2.L(delims);
                    int mIdx = z0.g_2.T(seq2, single, start2, false, 4);
                    if (mIdx >= 0) {
                        result = new Pair(mIdx, single);
                    } else {
                        result = null;
                    }
                } else {
                    // A negative start is clamped to 0.
                    int from = start2 >= 0 ? start2 : 0;
                    w0.a_2 range = new w0.c_2(from, seq2.length(), 1);
                    boolean isString = seq2 instanceof String;
                    boolean found;
                    int step = range.d;
                    int last = range.c;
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
                                    if (z0.o_2.G(needle, 0, (String) seq2, from, needle.length(), false)) {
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
                                if (z0.g_2.a0(needle, 0, seq2, from, needle.length(), false)) {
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
                    return new Pair(result.first, ((String) result.second).length());
                }
                return null;
        }
    }
}
