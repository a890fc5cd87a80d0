/*
 * Derives a stable vehicle identifier from text holding two VIN readings, and rejects the text
 * unless the readings agree on one plausible VIN. The input must be exactly two lines starting
 * VIN1= and VIN2=. The value after each '=' is trimmed and upper-cased, and empty or NULL values
 * are dropped. The remaining values must be identical, match the VIN format and use more than one
 * distinct character. Their SHA-256 digest, after a fixed prefix, is the result, and every failure
 * ends in an IllegalStateException.
 */
package app.installer;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class Validator {
    /**
     * Built from a pattern of exactly 64 characters drawn from the digits and lowercase a to f.
     */
    public static final Regex hexSha256Pattern = new Regex("[a-f0-9]{64}");

    /** Hashes the vehicle id once the VIN1= and VIN2= lines agree on one plausible VIN. */
    public static String computeVehicleIdHash(String output) throws IOException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(output, "output");
        // Trimming first means leading or trailing blank lines don't count, so the output must be
        // exactly two lines, VIN1= then VIN2= in that order; anything else throws at once.
        List lines = StringsKt.lines(StringsKt.trim(output).toString());
        if (lines.size() != 2 || !StringsKt.startsWith((String) lines.get(0), "VIN1=", false)
                || !StringsKt.startsWith((String) lines.get(1), "VIN2=", false)) {
            throw new IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u540c\u8f66\u8eab\u4efd\uff0c\u672a\u6267\u884c\u64cd\u4f5c");
        }
        ArrayList encodedVins = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : (List<String>) lines) {
            Intrinsics.checkNotNullParameter(line, "<this>");
            // Only the text after the '=' is kept, trimmed and upper-cased with the root locale,
            // so a lower-case VIN compares equal to the same VIN in capitals.
            int i = StringsKt.indexOf(line, '=', 0, false);
            String substring = line;
            if (i != -1) {
                substring = line.substring(i + 1, line.length());
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            }
            String trim = StringsKt.trim(substring).toString();
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String upperCase = trim.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            encodedVins.add(upperCase);
        }
        ArrayList valid = new ArrayList<>();
        for (Object element : encodedVins) {
            String vin = (String) element;
            // Empty values and the literal NULL count as missing, so one readable VIN is enough: a
            // real VIN on VIN1 with VIN2=NULL still passes, while two missing values leave the
            // list empty and throw below.
            if (vin.length() > 0 && !vin.equals("NULL")) {
                valid.add(element);
            }
        }
        vehicleCheck:
        {
            // All readable values must be identical after upper-casing; two different VINs give a
            // distinct count of 2 and fall through to the throw.
            if (!valid.isEmpty() && CollectionsKt.distinct(valid).size() == 1) {
                for (Object element : valid) {
                    String vin = (String) element;
                    // Requires seventeen characters of digits and capitals other than I, O and Q;
                    // any mismatch breaks out to the final throw.
                    Pattern compile = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    Intrinsics.checkNotNullParameter(vin, "input");
                    if (!compile.matcher(vin).matches()) {
                        break vehicleCheck;
                    }
                    // A VIN made of a single repeated character is rejected
                    int length = vin.length();
                    Set distinctChars;
                    if (length != 0) {
                        if (length != 1) {
                            distinctChars = new LinkedHashSet<>(MapsKt.mapCapacity(Math.min(vin.length(), 128)));
                            for (int index = 0; index < vin.length(); index++) {
                                distinctChars.add(vin.charAt(index));
                            }
                        } else {
                            distinctChars = Collections.singleton(vin.charAt(0));
                            Intrinsics.checkNotNullExpressionValue(distinctChars, "singleton(...)");
                        }
                    } else {
                        distinctChars = EmptySet.INSTANCE;
                    }
                    // Counts distinct characters, so for example 17 copies of '1' give a set of
                    // size 1 and are rejected.
                    if (distinctChars.size() <= 1) {
                        break vehicleCheck;
                    }
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The hash covers a fixed prefix plus the agreed VIN in UTF-8, so the same vehicle
                // always yields the same digest; the bytes are then rendered by ArraysKt.joinToString
                // with ByteFormatter(10).
                byte[] input = ("studio-vehicle-v1:" + CollectionsKt.first(valid)).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(input, "getBytes(...)");
                byte[] digestBytes = digest.digest(input);
                Intrinsics.checkNotNullExpressionValue(digestBytes, "digest(...)");
                return ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", new ResultMapper(10));
            }
        }
        // Reached when no readable VIN remains, the values disagree, or any value fails the format
        // or repeated-character check.
        throw new IllegalStateException("\u8f66\u8f86\u8eab\u4efd\u7f3a\u5931\u6216\u4e0d\u4e00\u81f4\uff0c\u672a\u6267\u884c\u64cd\u4f5c\uff1b\u8bf7\u4fdd\u7559\u6062\u590d\u8fdb\u5ea6\u5e76\u91cd\u8bd5");
    }
}
