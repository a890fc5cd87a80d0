/*
 * Persists install records per vehicle and user in a JSON file under the no-backup files
 * directory, written through AtomicFile. readState loads and checks that file, falling back to an
 * empty schema-1 state, and both find and save start from it. save validates and stores a record,
 * trims the store and prunes slot selections before writing the whole state back. find picks
 * either the newest record for the vehicle bound in the PhoneBinding snapshot or the record named
 * by the selected slot, then revalidates it. Both are synchronized on the instance, so calls
 * through INSTANCE never interleave.
 */
package app.installer;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionStore {

    public static final VersionStore INSTANCE = new VersionStore();
    public static final kotlin.text.Regex VEHICLE_PATTERN = new kotlin.text.Regex("[a-f0-9]{64}");

    public static JSONObject readState(Context context) throws JSONException {
        Object result;
        try {
            FileInputStream stream = new AtomicFile(new File(context.getNoBackupFilesDir(), "installed-versions.json"))
                    .openRead();
            byte[] bytes;
            try {
                kotlin.jvm.internal.Intrinsics.checkNotNull(stream);
                bytes = adbwifi.AdbHelper.readAllBytes(stream);
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    adbwifi.VehicleBinding.closeFinally(stream, th);
                    throw th2;
                }
            }
            stream.close();
            // Files over 32768 bytes are rejected before parsing; a 40000-byte file, for example,
            // throws here and lands in the catch below like a missing file or bad JSON.
            if (bytes.length > 32768) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            JSONObject state = new JSONObject(new String(bytes, kotlin.text.Charsets.UTF_8));
            // Only schema 1 is accepted; getInt also throws when the key is absent, so a file
            // without schema counts as corrupt.
            if (state.getInt("schema") != 1) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            result = state;
        } catch (Throwable th) {
            // Any failure above, including openRead on a missing file, is kept as a kotlin.Result.Failure rather
            // than thrown, so the fallback below can replace it.
            result = kotlin.ResultKt.createFailure(th);
        }
        // Missing, oversized or unreadable state starts over empty.
        if ((result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null) != null) {
            // The fallback holds the three keys that find and save read with getInt and
            // getJSONObject; save then overwrites a bad file with this state plus its new record.
            result = new JSONObject().put("schema", 1).put("records", new JSONObject()).put("selected", new JSONObject());
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "put(...)");
        }
        return (JSONObject) result;
    }

    /**
     * Returns the stored record or null: every failed check below throws into the catch, and any
     * caught throwable also ends as null, so a missing record and a corrupt one look the same to
     * callers.
     */
    public final synchronized VehicleRecord find(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "c");
        Object result;
        try {
            JSONObject state = readState(context);
            JSONObject records = state.getJSONObject("records");
            PhoneBinding.Store factory = PhoneBinding.SEALED;
            JSONObject snapshot = factory.loadSnapshot(context);
            String base;
            if (snapshot != null) {
                String baseValue = snapshot.optString("base");
                if (baseValue != null) {
                    base = kotlin.text.StringsKt.substringAfterLast(baseValue, '/', baseValue);
                    // A base counts only if it is exactly 64 lowercase hex characters; anything
                    // else falls back to slot selection below.
                    Pattern pattern = Pattern.compile("[a-f0-9]{64}");
                    if (!pattern.matcher(base).matches()) {
                        base = null;
                    }
                } else {
                    base = null;
                }
            } else {
                base = null;
            }
            String key;
            if (base != null) {
                // Newest record belonging to the bound vehicle.
                Iterator<String> keys = records.keys();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                kotlin.sequences.Sequence sequence = kotlin.sequences.SequencesKt.asSequence(keys);
                SelectionFilter filter = new SelectionFilter(records, base, 0);
                kotlin.sequences.Sequence filtered = kotlin.sequences.SequencesKt.filter(sequence, filter);
                Iterator iterator = filtered.iterator();
                Object latest;
                if (!iterator.hasNext()) {
                    latest = null;
                } else {
                    latest = iterator.next();
                    if (iterator.hasNext()) {
                        long latestAt = records.getJSONObject((String) latest).optLong("checkedAt");
                        do {
                            Object next = iterator.next();
                            long nextAt = records.getJSONObject((String) next).optLong("checkedAt");
                            // The strict comparison keeps the first-seen key among equal checkedAt
                            // values; a record without checkedAt reads as 0 through optLong.
                            if (latestAt < nextAt) {
                                latest = next;
                                latestAt = nextAt;
                            }
                        } while (iterator.hasNext());
                    }
                }
                key = (String) latest;
                if (key == null) {
                    return null;
                }
            } else {
                JSONObject selected = state.getJSONObject("selected");
                String binding = PhoneBinding.hashBinding(factory.loadSnapshot(context));
                // Without a bound vehicle, the key comes from the selected map under the
                // snapshot's binding key, or under "unbound" when there is none.
                key = selected.optString(binding == null ? "unbound" : binding);
            }
            JSONObject record = records.optJSONObject(key);
            if (record == null) {
                return null;
            }
            String vehicle = record.getString("vehicle");
            int user = record.getInt("user");
            long checkedAt = record.getLong("checkedAt");
            kotlin.text.Regex pattern = VEHICLE_PATTERN;
            kotlin.jvm.internal.Intrinsics.checkNotNull(vehicle);
            if (!pattern.matches(vehicle)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (user < 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (checkedAt <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The key must match the record's own fields, so a record for user 2 must sit under
            // "<vehicle>:2"; a record stored under another key is rejected.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(key, vehicle + ":" + user)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A well-formed record is still ignored when its vehicle differs from the bound base,
            // or from AppConfig.expectedVehicle when that is set.
            if (base != null && !base.equals(vehicle)) {
                return null;
            }
            String expected = AppConfig.expectedVehicle;
            if (expected != null && !expected.equals(vehicle)) {
                return null;
            }
            Long code = record.has("code") ? Long.valueOf(record.getLong("code")) : null;
            String version = record.has("version") ? record.getString("version") : null;
            // The code and version must be both present or both absent, with a positive code and a
            // version of at most 80 characters, the same rules save checks.
            if ((code == null) != (version == null)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (code != null && code.longValue() <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if ((version != null ? version : "").length() > 80) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            result = new VehicleRecord(vehicle, user, code, version, checkedAt);
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        if (!(result instanceof kotlin.Result.Failure)) {
            return (VehicleRecord) result;
        }
        return null;
    }

    /**
     * Inputs are validated with the rules find applies, so whatever is saved can be read back; a
     * failed check throws IllegalArgumentException before the file is touched.
     */
    public final synchronized void save(Context context, String vehicle, int user, Long code, String version, String slot) throws IOException, JSONException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(vehicle, "vehicle");
        if (!VEHICLE_PATTERN.matches(vehicle)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (user < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (code != null && code.longValue() <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if ((code == null) != (version == null)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if ((version != null ? version : "").length() > 80) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JSONObject state = readState(context);
        JSONObject records = state.getJSONObject("records");
        JSONObject selected = state.getJSONObject("selected");
        String key = vehicle + ":" + user;
        // JSONObject.put with a null value removes the key, so a null code and version leave no
        // such entries, which find reads as both absent. Saving the same vehicle and user again
        // replaces the record and refreshes checkedAt.
        records.put(key,
                new JSONObject().put("vehicle", vehicle).put("user", user).put("code", code).put("version", version)
                .put("checkedAt", System.currentTimeMillis()));
        selected.put(slot, key);
        // Keep at most 16 records, dropping the oldest first.
        while (records.length() > 16) {
            Iterator<String> keys = records.keys();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            Iterator iterator = kotlin.sequences.SequencesKt.asSequence(keys).iterator();
            Object oldest;
            if (!iterator.hasNext()) {
                oldest = null;
            } else {
                oldest = iterator.next();
                if (iterator.hasNext()) {
                    long oldestAt = records.getJSONObject((String) oldest).getLong("checkedAt");
                    do {
                        Object next = iterator.next();
                        long nextAt = records.getJSONObject((String) next).getLong("checkedAt");
                        // Each pass scans every key and removes one record, the first-seen among
                        // ties; with 17 records, one pass drops the single oldest.
                        if (oldestAt > nextAt) {
                            oldest = next;
                            oldestAt = nextAt;
                        }
                    } while (iterator.hasNext());
                }
            }
            String oldestKey = (String) oldest;
            if (oldestKey == null) {
                break;
            } else {
                records.remove(oldestKey);
            }
        }
        // Removals are collected first and applied after the scan, so selected is not modified
        // while its keys are being walked.
        ArrayList staleSlots = new ArrayList();
        Iterator<String> slotKeys = selected.keys();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(slotKeys, "keys(...)");
        Iterable slots = kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.asSequence(slotKeys));
        for (Object entry : slots) {
            String slotKey = (String) entry;
            // An entry is dropped when its record was pruned above, unless it is the slot just
            // saved; other slots keep their selection.
            if (!records.has(selected.optString(slotKey)) && !kotlin.jvm.internal.Intrinsics.areEqual(slotKey, slot)) {
                staleSlots.add(entry);
            }
        }
        Iterator staleIterator = staleSlots.iterator();
        while (staleIterator.hasNext()) {
            selected.remove((String) staleIterator.next());
        }
        File file = new File(context.getNoBackupFilesDir(), "installed-versions.json");
        AtomicFile atomicFile = new AtomicFile(file);
        // AtomicFile writes to a separate file and finishWrite swaps it in, so readers see either
        // the old or the new state; failWrite discards a partial write and keeps the previous
        // file.
        FileOutputStream stream = atomicFile.startWrite();
        try {
            String text = state.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            byte[] bytes = text.getBytes(kotlin.text.Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            stream.write(bytes);
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
