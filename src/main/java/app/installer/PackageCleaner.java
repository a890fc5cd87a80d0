/*
 * Cleans one app for one user on a connected vehicle head unit by sending shell command batches
 * through the shell callback. scanDevice runs am, getprop, pm and dumpsys queries via
 * runShellBatch and builds a DeviceProfile of users and per-user PackageEntry records, each with a
 * protection reason. planCleanup turns a chosen user and package from that profile into a
 * VehicleState plan with a readable description. executeCleanup rescans through revalidatePlan,
 * runs pm clear and pm uninstall, then scans again to verify. Profiles and plans record the cleaner
 * that made them, and any parse irregularity throws IllegalStateException rather than guessing.
 */
package app.installer;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state between calls other than the two final fields, so every plan, revalidation and
 * verification re-queries the device instead of relying on an earlier scan.
 */
public final class PackageCleaner {
    // Packages that are never cleared or uninstalled.
    public static final Set protectedPackages = adbwifi.AdbHelper.setOf(new String[]{"android", "com.auralis.carcleaner", "com.google.android.gms", "com.google.android.gsf", "com.google.android.gsf.login", "com.google.android.permissioncontroller", "com.google.android.packageinstaller", "com.google.android.carassistant"});
    /**
     * scanDevice compares package names against this value: an exact match, or a name that starts
     * with it followed by a dot, gets the protection reason for critical components.
     */
    public final String ownPackage;
    /**
     * Used only in runShellBatch, which passes it the whole generated script in one invoke call
     * and parses the returned String line by line.
     */
    public final kotlin.jvm.functions.Function1 shell;

    public PackageCleaner(String ownPackage, kotlin.jvm.functions.Function1 shell) {
        this.ownPackage = ownPackage;
        this.shell = shell;
    }

    /**
     * Shared digit parser for user IDs, exit statuses, app UIDs and data-user IDs. Only 1 to 10
     * ASCII digits pass the pattern, so "-1", " 7", "" and "12345678901" fail with the label plus
     * the invalid-number text. Text that passes goes to StringsKt.toIntOrNull, and a null result there raises the
     * out-of-range error. The label is only used to build the message.
     */
    public static int parseUserId(String value, String label) {
        Pattern pattern = Pattern.compile("[0-9]{1,10}");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "input");
        if (!pattern.matcher(value).matches()) {
            String message = label.concat("不是有效数字");
            throw new IllegalStateException(message.toString());
        }
        Integer integer = kotlin.text.StringsKt.toIntOrNull(value);
        if (integer == null) {
            throw new IllegalStateException(label.concat("超出范围").toString());
        }
        return integer;
    }

    /**
     * Accepts at most 255 characters forming dot-separated segments of letters, digits and
     * underscores. For example "com.x_1.y" passes, while "a..b", ".a", "a." and "a-b" fail. Since
     * spaces and quotes cannot pass, an accepted name cannot contain the single quote that wraps
     * it in the pm commands built in executeCleanup.
     */
    public static void validatePackageName(String packageName) {
        if (packageName.length() > 255 || !CoreUtilsKt.matchesRegex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*", "compile(...)", packageName)) {
            throw new IllegalArgumentException("包名无效，未执行命令");
        }
    }

    /**
     * Parses pm list packages output into a LinkedHashSet that keeps the device's order. Every
     * line kept after filtering must pass the "package:" check, and the remainder is validated as
     * a package name. A duplicate name aborts the parse. If no lines are kept, the loop never runs
     * and an empty set comes back without error.
     */
    public static LinkedHashSet parsePackageList(String text) {
        LinkedHashSet result = new LinkedHashSet<>();
        Iterable lines = kotlin.text.StringsKt.lines(text);
        ArrayList nonBlank = new ArrayList<>();
        for (Object element : lines) {
            Object elementCopy;
            Object elementOriginal = elementCopy = element;
            // Lines for which StringsKt.isBlank is true are dropped before any check, so only the remaining
            // lines have to carry the prefix.
            if (!kotlin.text.StringsKt.isBlank((String) elementCopy)) {
                nonBlank.add(elementOriginal);
            }
        }
        int size = nonBlank.size();
        int index = 0;
        while (index < size) {
            Object element = nonBlank.get(index);
            index++;
            String line = (String) element;
            // A single kept line that fails the "package:" check rejects the whole list instead of
            // being skipped, so stray error text in the output cannot pass as a shorter list.
            if (!kotlin.text.StringsKt.startsWith(line, "package:", false)) {
                throw new IllegalStateException("应用列表查询失败或包含异常内容");
            }
            String packageName = kotlin.text.StringsKt.removePrefix(line, "package:");
            validatePackageName(packageName);
            // Set.add returns false for a name already present, and a repeated record makes the
            // list untrustworthy.
            if (!result.add(packageName)) {
                throw new IllegalStateException("应用列表存在重复记录");
            }
        }
        return result;
    }

    /**
     * The cursor's element field is the index of the next line to read and is advanced after each read.
     * Sharing one cursor makes runShellBatch consume markers, bodies and status lines strictly in
     * order. Running past the end means the response was cut off, and the outcome of any command
     * already sent is unknown.
     */
    public static final String nextLine(kotlin.jvm.internal.Ref.IntRef cursor, List lines) {
        if (cursor.element >= lines.size()) {
            throw new IllegalStateException("车机响应截断，操作结果未知，请重新扫描");
        }
        return (String) lines.get(cursor.element++);
    }

    /**
     * Runs a plan made by this cleaner's planCleanup. The state is rebuilt from a fresh scan, then
     * pm clear runs when plan.connected is true, then pm uninstall, then a rescan verifies the
     * result. The report builder collects one line per step. Any exception after revalidation is
     * rethrown with the partial report prepended, a warning not to repeat the cleanup, and the
     * original exception as cause. Exceptions from the two initial checks propagate directly.
     */
    public final String executeCleanup(VehicleState state) {
        if (state.owner != this) {
            throw new IllegalStateException("清理计划不属于当前连接，请重新扫描");
        }
        // The commands are driven by the freshly rebuilt plan, not the caller's object, so they
        // use the current scan's user and package data. revalidatePlan throws before any command
        // runs if the scope changed.
        VehicleState plan = revalidatePlan(state);
        PackageEntry binding = plan.binding;
        StringBuilder report = new StringBuilder("清理前已重新核验全部用户、安装列表和应用身份。\n");
        // The plan description is copied into the report only for shared-UID packages, because
        // that text carries the warnings about keys shared with other apps.
        if (binding.sharedUid) {
            report.append(plan.description);
            report.append('\n');
        }
        Throwable failure;
        // The labelled block sends exceptions from both the field read and the command steps into
        // the single failure variable, so there is one rethrow path that keeps the partial report.
        l1: {
            boolean connected;
            try {
                connected = plan.connected;
            } catch (Exception ex) {
                failure = ex;
                break l1;
            }
            User session = plan.session;
            String packageName = binding.packageName;
            int userId = session.id;
            try {
                if (connected) {
                    // userId is an int and packageName has passed validatePackageName in
                    // planCleanup, so the single quotes fully delimit the name. Example: user 10
                    // and a.b give "pm clear --user 10 'a.b'".
                    String clearCommand = "pm clear --user " + userId + " '" + packageName + "'";
                    // failOnError is false, so a nonzero exit status comes back in the ShellResult
                    // instead of throwing, and the CLEAR entry is then read from the result map.
                    ShellResult clearResult = (ShellResult) kotlin.collections.MapsKt.getValue(runShellBatch(kotlin.collections.CollectionsKt.listOf(new kotlin.Pair("CLEAR", clearCommand)), false), "CLEAR");
                    report.append("清除用户 " + userId + " 的数据（退出码 "
                            + clearResult.status + "）：" + kotlin.text.StringsKt.trim(clearResult.body).toString() + "\n");
                    // A failed clear stops the run before any uninstall when the plan is not idle.
                    // When the plan is idle, the failure is only noted and the uninstall still
                    // runs.
                    if (!clearResult.isSuccess() && !plan.isIdle()) {
                        throw new IllegalStateException("清除失败，未执行卸载");
                    }
                    if (!clearResult.isSuccess()) {
                        report.append("残留包清除未成功；按已确认的全局残留方案继续交由包管理器卸载。\n");
                    }
                    // Rescans between clear and uninstall and throws if anything the plan depends
                    // on changed in the meantime. The returned plan is discarded because only the
                    // check matters at this point.
                    revalidatePlan(state);
                } else {
                    report.append("按已确认方案直接卸载，未单独执行 pm clear；卸载仍可能影响应用数据及共享 UID 密钥。\n");
                }
                StringBuilder uninstallCommandBuilder;
                // An idle plan uninstalls the package for all users (no --user). Otherwise it
                // uninstalls only from the target user, e.g. "pm uninstall --user 10 'a.b'".
                if (plan.isIdle()) {
                    uninstallCommandBuilder = new StringBuilder("pm uninstall '");
                    uninstallCommandBuilder.append(packageName);
                    uninstallCommandBuilder.append("'");
                } else {
                    uninstallCommandBuilder = new StringBuilder("pm uninstall --user ");
                    uninstallCommandBuilder.append(userId);
                    uninstallCommandBuilder.append(" '");
                    uninstallCommandBuilder.append(packageName);
                    uninstallCommandBuilder.append("'");
                }
                String uninstallCommand = uninstallCommandBuilder.toString();
                ShellResult uninstallResult = (ShellResult) kotlin.collections.MapsKt.getValue(runShellBatch(kotlin.collections.CollectionsKt.listOf(new kotlin.Pair("UNINSTALL", uninstallCommand)), false), "UNINSTALL");
                report.append((plan.isIdle() ? "全局卸载" : "从目标用户卸载")
                        + "（退出码 " + uninstallResult.status + "）：" + kotlin.text.StringsKt.trim(uninstallResult.body).toString() + "\n");
                // Only a zero exit status counts as success. The report line above is written
                // first, so the failure message still includes the command's output.
                if (!uninstallResult.isSuccess()) {
                    throw new IllegalStateException("卸载失败");
                }
                // The verification scan goes through the same checks as a normal scan, so a
                // changed user list or a malformed response also fails verification.
                DeviceProfile profile = scanDevice();
                // The fresh scan's count and model must equal the plan's port and model, and the
                // target user must still be listed. Otherwise control reaches the throw saying the
                // device or user changed.
                if (profile.count == plan.port && kotlin.jvm.internal.Intrinsics.areEqual(profile.model, plan.model)) {
                    ArrayList items = profile.items;
                    if (!items.isEmpty()) {
                        int size = items.size();
                        int i = 0;
                        while (i < size) {
                            Object item = items.get(i);
                            i++;
                            if (((User) item).id == userId) {
                                ArrayList extras = profile.extras;
                                if (!extras.isEmpty()) {
                                    int extrasSize = extras.size();
                                    int extraIndex = 0;
                                    while (extraIndex < extrasSize) {
                                        Object extra = extras.get(extraIndex);
                                        extraIndex++;
                                        PackageEntry extraEntry = (PackageEntry) extra;
                                        // In idle mode, any remaining record of the package for
                                        // any user fails verification. In per-user mode, only an
                                        // installed record for the target user fails, so a
                                        // leftover uninstalled record for that user is tolerated.
                                        if (kotlin.jvm.internal.Intrinsics.areEqual(extraEntry.packageName, packageName) && (plan.isIdle() || extraEntry.userId == userId && extraEntry.installed)) {
                                            throw new IllegalStateException("清理后核验未通过：仍有目标包记录，请重新扫描");
                                        }
                                    }
                                }
                                report.append(plan.isIdle()
                                        ? "核验通过：所有用户的普通安装列表和包含残留的列表均已无此包。\n"
                                        : "核验通过：目标用户的普通安装列表已无此包。\n");
                                report.append("系统包管理器已报告完成；未测量文件系统剩余字节，也未直接核验所有目录。");
                                String verified = report.toString();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(verified, "toString(...)");
                                return verified;
                            }
                        }
                    }
                }
                // Reached when the count or model differ, or when the loop finishes without
                // finding the target user.
                throw new IllegalStateException("清理后设备或当前/目标用户改变，无法确认结果");
            } catch (Exception ex) {
                failure = ex;
            }
        }
        // The partial report is prepended so the caller can see which commands already ran before
        // the failure.
        String message = failure.getMessage();
        String s = report + message
                + "\n操作可能已部分执行，请重新扫描；不要因连接中断重复清理。";
        throw new IllegalStateException(s, failure);
    }

    /**
     * Checks a user/package choice against a scan and builds a VehicleState. userId must be 0 to
     * 99999, the catalog must belong to this cleaner, and its model must pass the StringsKt.equals check
     * against the single supported model string. All protection rules live in scanDevice: a
     * non-empty protectionReason on the matched entry is thrown here word for word. The
     * description wording depends on whether the package is installed and on clearData.
     */
    public final VehicleState planCleanup(DeviceProfile catalog, int userId, String packageName, boolean clearData) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(catalog, "catalog");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "pkg");
        validatePackageName(packageName);
        if (userId < 0 || userId >= 100000) {
            throw new IllegalArgumentException("用户编号无效");
        }
        if (catalog.owner != this) {
            throw new IllegalStateException("扫描结果不属于当前连接，请重新扫描");
        }
        String model = catalog.model;
        // Any model that fails this check ends the plan before any user or package lookup, so no
        // clear or uninstall can be planned for it.
        if (!kotlin.text.StringsKt.equals(model, "L946", true)) {
            String message = CoreUtilsKt.concatThreeStrings("本工具仅支持领克 900（L946）；当前车型为 ",
                    model, "，不能执行清除或卸载").toString();
            throw new IllegalStateException(message);
        }
        ArrayList users = catalog.items;
        int size = users.size();
        int userIndex = 0;
        int index = 0;
        Object candidate;
        // Linear search for the first user whose id equals userId. Candidate is null only when the
        // list is exhausted, which the next check turns into the missing-user error.
        do {
            if (index >= size) {
                candidate = null;
                break;
            }
            candidate = users.get(index);
            index++;
        } while (((User) candidate).id != userId);
        User user = (User) candidate;
        if (user == null) {
            throw new IllegalStateException("目标用户不存在，请重新扫描");
        }
        ArrayList extras = catalog.extras;
        int extrasSize = extras.size();
        Object extraCandidate;
        PackageEntry extraEntry;
        // userIndex serves as the position in extras, not in users. The entry must match both the
        // target user and the package name.
        do {
            if (userIndex >= extrasSize) {
                extraCandidate = null;
                break;
            }
            extraCandidate = extras.get(userIndex);
            userIndex++;
            extraEntry = (PackageEntry) extraCandidate;
        } while (extraEntry.userId != userId || !kotlin.jvm.internal.Intrinsics.areEqual(extraEntry.packageName, packageName));
        PackageEntry entry = (PackageEntry) extraCandidate;
        if (entry == null) {
            throw new IllegalStateException("该用户没有此应用或残留记录，请重新扫描");
        }
        // The reason was computed during the scan, and any non-empty text blocks the plan.
        String reason = entry.protectionReason;
        if (reason.length() > 0) {
            String message = reason.toString();
            throw new IllegalStateException(message);
        }
        StringBuilder builder = new StringBuilder();
        boolean isInstalled = entry.installed;
        String userName = user.name;
        // For an installed package the wording describes a removal for this user only. For a
        // leftover record it describes a global uninstall, which scanDevice permits only when no
        // other user has the package installed, recorded or holding data.
        if (isInstalled) {
            StringBuilder builder1;
            String suffix;
            if (clearData) {
                builder1 = new StringBuilder("清除用户 ");
                builder1.append(userId);
                builder1.append("（");
                builder1.append(userName);
                builder1.append("）的 ");
                suffix = " 的全部应用数据，并仅从此用户卸载。";
            } else {
                builder1 = new StringBuilder("直接从用户 ");
                builder1.append(userId);
                builder1.append("（");
                builder1.append(userName);
                builder1.append("）卸载 ");
                suffix = "，不单独执行 pm clear。卸载仍由系统处理该包的数据。";
            }
            builder.append(builder1.append(packageName).append(suffix).toString());
            builder.append("数据无法恢复；其他用户的安装保留。");
        } else {
            builder.append("清理用户 " + userId + "（" + userName + "）的 " + packageName
                    + " 残留：");
            builder.append(clearData
                    ? "先尝试清除该用户的数据，再全局卸载此包。"
                    : "直接全局卸载此包，不单独执行 pm clear。");
            builder.append("全局操作会删除包的所有用户记录及相关数据；已确认其他用户无安装或已知数据记录。数据无法恢复。");
        }
        // For shared-UID packages the description lists the other packages with the same UID,
        // joined with "、". It also warns that clearing or uninstalling may remove keys that those
        // packages share.
        if (entry.sharedUid) {
            builder.append("\n此应用使用共享 UID。");
            List sharedPackages = entry.sharedUidPackages;
            builder.append(sharedPackages.isEmpty() ? "系统当前未列出其他同 UID 包。"
                    : CoreUtilsKt.concatThreeStrings("同 UID 应用：", kotlin.collections.CollectionsKt.joinToString(sharedPackages, "、", "", "", -1, "...", null), "。"));
            builder.append(clearData
                    ? "pm clear 会请求清除 UID 级密钥；后续 pm uninstall 也可能清除共享 UID 的密钥。"
                    : "即使不单独执行 pm clear，pm uninstall 仍可能清除共享 UID 的密钥。");
            builder.append("这些操作可能影响同组应用的登录或激活状态，不能保证其他应用的密钥不受影响。");
        }
        String description = builder.toString();
        // The app UID is read from the catalog's metadata index and stored in the plan, so
        // revalidatePlan can detect a package whose UID changed between scans.
        int appId = ((PackageMetadata) kotlin.collections.MapsKt.getValue(catalog.index, packageName)).appId;
        int count = catalog.count;
        String model2 = catalog.model;
        // The catalog's count and model go into the plan so that revalidation and post-cleanup
        // verification can compare them with later scans.
        return new VehicleState(this, user, entry, clearData, count, model2, appId, description);
    }

    // Runs all commands in one shell session; each output is framed by markers and followed by its exit status.
    public final LinkedHashMap runShellBatch(List commands, boolean failOnError) {
        // The pipefail line makes a shell without that option exit before printing the begin
        // marker, which then fails the begin check below. Each command runs in braces with stderr
        // sent to stdout, and its exit status is captured in cc_status straight after.
        StringBuilder script = new StringBuilder("set -o pipefail || exit 1\nprintf '__CC_BEGIN__\\n'\n");
        for (kotlin.Pair holder : (List<kotlin.Pair>) commands) {
            // The leading newline in the status printf keeps the status marker on its own line
            // even when the command's output lacks a trailing newline. As a result, the body may
            // end with one extra empty line.
            script.append("printf '__CC_" + (String) holder.getFirst() + "__\\n'\n{\n" + (String) holder.getSecond()
                    + "\n} 2>&1\ncc_status=$?\nprintf '\\n__CC_STATUS__:%s\\n' \"$cc_status\"\n");
        }
        // The script always exits 0 after the end marker, so command failures are reported only
        // through the per-command status lines and never through the overall shell result.
        String scriptText = script.append("printf '__CC_END__\\n'\nexit 0\n").toString();
        List lines = kotlin.text.StringsKt.split(kotlin.text.StringsKt.replace((String) this.shell.invoke(scriptText), "\r", "", false), new char[]{'\n'}, false, 0);
        kotlin.jvm.internal.Ref.IntRef cursor = new kotlin.jvm.internal.Ref.IntRef();
        // The expected response is: the begin marker, then for each command its label marker, its
        // body lines and a status line, then the end marker. With one CLEAR command that printed
        // Success and exited 0, the map gets CLEAR with status 0 and a body holding Success.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(nextLine(cursor, lines), "__CC_BEGIN__")) {
            throw new IllegalStateException("车机响应缺少开始标记");
        }
        LinkedHashMap map = new LinkedHashMap<>();
        for (kotlin.Pair holder : (List<kotlin.Pair>) commands) {
            String label = (String) holder.getFirst();
            // Labels must appear in the order the commands were given. A missing or different
            // label throws instead of attaching output to the wrong command.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(nextLine(cursor, lines), "__CC_" + label + "__")) {
                String message = CoreUtilsKt.concatThreeStrings("车机响应缺少 ", label, " 标记").toString();
                throw new IllegalStateException(message);
            }
            StringBuilder output = new StringBuilder();
            String statusLine;
            // Body lines are collected until the status line. Any other line passing the "__CC_"
            // check before the status line means a marker appeared early, so the status is treated
            // as missing.
            for (statusLine = nextLine(cursor, lines); !kotlin.text.StringsKt.startsWith(statusLine, "__CC_STATUS__:", false); statusLine = nextLine(cursor, lines)) {
                if (kotlin.text.StringsKt.startsWith(statusLine, "__CC_", false)) {
                    throw new IllegalStateException("车机响应缺少操作完成状态");
                }
                output.append(statusLine);
                output.append('\n');
            }
            // The status goes through parseUserId, so it must be plain digits, and values above
            // 255 are rejected because shell exit statuses are 0 to 255.
            int status = parseUserId(kotlin.text.StringsKt.removePrefix(statusLine, "__CC_STATUS__:"), "命令退出状态");
            if (status > 255) {
                throw new IllegalStateException("命令退出状态无效");
            }
            String outputText = output.toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(outputText, "toString(...)");
            map.put(label, new ShellResult(status, outputText));
        }
        l1: {
            // After the end marker, every remaining line must be empty. Any non-empty trailing
            // text, or a different line where the end marker belongs, reaches the final throw.
            if (kotlin.jvm.internal.Intrinsics.areEqual(nextLine(cursor, lines), "__CC_END__")) {
                List tail = kotlin.collections.CollectionsKt.drop(lines, cursor.element);
                if (!tail.isEmpty()) {
                    Iterator iterator = tail.iterator();
                    while (iterator.hasNext()) {
                        if (((String) iterator.next()).length() != 0) {
                            break l1;
                        }
                    }
                }
                // With failOnError set, the first nonzero status in command order throws with its
                // label and output. scanDevice uses this for its queries, while executeCleanup
                // inspects statuses itself.
                if (failOnError) {
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        String key = (String) entry.getKey();
                        ShellResult value = (ShellResult) entry.getValue();
                        int status = value.status;
                        if (status != 0) {
                            String message = ("车机查询 " + key + " 失败（退出码 "
                                    + status + "）：" + kotlin.text.StringsKt.trim(value.body).toString()).toString();
                            throw new IllegalStateException(message);
                        }
                    }
                }
                return map;
            }
        }
        throw new IllegalStateException("车机响应完成标记异常");
    }

    /**
     * Rescans and rebuilds the plan with the same user, package and state.connected as clearData,
     * so every protection rule is checked again against current data. The fresh plan must match
     * the old one in isIdle, version, shared-UID flag and member list (List.equals, so order
     * matters), port, the user's parentId and type, and model. Any difference throws, otherwise
     * the fresh plan is returned.
     */
    public final VehicleState revalidatePlan(VehicleState state) {
        DeviceProfile profile = scanDevice();
        User session = state.session;
        PackageEntry binding = state.binding;
        boolean connected = state.connected;
        VehicleState fresh = planCleanup(profile, session.id, binding.packageName, connected);
        if (fresh.isIdle() == state.isIdle() && fresh.version == state.version) {
            PackageEntry freshBinding = fresh.binding;
            if (freshBinding.sharedUid == binding.sharedUid && freshBinding.sharedUidPackages.equals(binding.sharedUidPackages) && fresh.port == state.port) {
                User freshSession = fresh.session;
                if (freshSession.parentId == session.parentId && kotlin.jvm.internal.Intrinsics.areEqual(freshSession.type, session.type) && kotlin.jvm.internal.Intrinsics.areEqual(fresh.model, state.model)) {
                    return fresh;
                }
            }
        }
        throw new IllegalStateException("用户、应用身份、共享 UID 成员或清理范围已改变，请重新扫描并确认");
    }

    /**
     * The first batch reads the current user, model, user list and user details; the awk filter
     * keeps each UserInfo line plus its Type, State and profile-group lines. Users are parsed and
     * cross-checked, and a User is built for each. If the current user is among them, a second
     * batch lists installed and -u packages per user plus filtered package metadata. Then one
     * PackageEntry per user and known package is built, each with a protection reason.
     */
    public final DeviceProfile scanDevice() {
        LinkedHashMap map = runShellBatch(kotlin.collections.CollectionsKt.listOf(new kotlin.Pair[]{new kotlin.Pair("CURRENT", "am get-current-user"),
                new kotlin.Pair("MODEL", "getprop ro.product.model"), new kotlin.Pair("USERS", "pm list users"),
                new kotlin.Pair("USER_DETAILS",
                "dumpsys user | awk '\n/^  UserInfo\\{[0-9]+:/ { keep=1; print; next }\n/^[^ ]|^  [^ ]/ { keep=0 }\nkeep && /^    (Type:|State:|profileGroupId=|Profile group id:)/ { print }\n'")}),
                true);
        int currentUser = parseUserId(kotlin.text.StringsKt.trim(((ShellResult) kotlin.collections.MapsKt.getValue(map, "CURRENT")).body).toString(), "当前用户");
        String model = kotlin.text.StringsKt.trim(((ShellResult) kotlin.collections.MapsKt.getValue(map, "MODEL")).body).toString();
        // The model must be non-empty, must pass the newline check, and must be at most 200
        // characters, because it is later compared and shown in messages.
        if (model.length() <= 0 || kotlin.text.StringsKt.contains(model, '\n', false) || model.length() > 200) {
            throw new IllegalStateException("无法识别车机型号");
        }
        String usersOutput = ((ShellResult) kotlin.collections.MapsKt.getValue(map, "USERS")).body;
        String detailsOutput = ((ShellResult) kotlin.collections.MapsKt.getValue(map, "USER_DETAILS")).body;
        // Group 1 is the user id, 2 the name, 3 hex flags, 4 the trailing text. The name group is
        // greedy but backtracks to the last ":hex}", so "  UserInfo{10:Driver:c13} running" gives
        // 10, Driver, c13 and " running".
        Pattern userInfoPattern = Pattern.compile("^\\s*UserInfo\\{([0-9]+):(.*):([0-9a-fA-F]+)\\}(.*)$");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(userInfoPattern, "compile(...)");
        LinkedHashMap usersById = new LinkedHashMap<>();
        Iterable lines = kotlin.text.StringsKt.lines(usersOutput);
        ArrayList nonBlank = new ArrayList<>();
        for (Object element : lines) {
            Object elementCopy;
            Object elementOriginal = elementCopy = element;
            if (!kotlin.text.StringsKt.isBlank((String) elementCopy)) {
                nonBlank.add(elementOriginal);
            }
        }
        int size = nonBlank.size();
        int index = 0;
        int headerSeen = 0;
        while (index < size) {
            Object element = nonBlank.get(index);
            index++;
            String line = (String) element;
            // The "Users:" header is accepted once and only before any user, so a second header or
            // a header after users falls through to the UserInfo match and fails.
            if (kotlin.jvm.internal.Intrinsics.areEqual(kotlin.text.StringsKt.trim(line).toString(), "Users:") && headerSeen == 0 && usersById.isEmpty()) {
                headerSeen = 1;
                continue;
            }
            Matcher matcher = userInfoPattern.matcher(line);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            kotlin.text.MatchResult groups;
            if (!matcher.matches()) {
                groups = null;
            } else {
                groups = new kotlin.text.Regex(userInfoPattern).matchEntire(line);
            }
            // Every kept line after the header must be a UserInfo line, and a UserInfo line before
            // the header also throws.
            if (headerSeen == 0 || groups == null) {
                throw new IllegalStateException("用户列表查询失败或格式不完整");
            }
            int userId = parseUserId((String) groups.getGroupValues().get(1), "用户");
            // Map.put returns the previous name for a repeated id, so duplicates and ids outside 0
            // to 99999 throw.
            if (userId < 0 || userId >= 100000 || usersById.put(userId, groups.getGroupValues().get(2)) != null) {
                throw new IllegalStateException("用户编号无效或重复");
            }
        }
        if (headerSeen == 0 || usersById.isEmpty()) {
            throw new IllegalStateException("未获取完整车机用户列表");
        }
        LinkedHashMap stateById = new LinkedHashMap<>();
        Iterable detailLines = kotlin.text.StringsKt.lines(detailsOutput);
        ArrayList nonBlankDetails = new ArrayList<>();
        for (Object element : detailLines) {
            Object elementCopy;
            Object elementOriginal = elementCopy = element;
            if (!kotlin.text.StringsKt.isBlank((String) elementCopy)) {
                nonBlankDetails.add(elementOriginal);
            }
        }
        int detailSize = nonBlankDetails.size();
        int detailIndex = 0;
        // Detail lines belong to the most recent UserInfo line, so node stays in scope across loop
        // iterations.
        NodeBuilder node = null;
        while (detailIndex < detailSize) {
            Object element = nonBlankDetails.get(detailIndex);
            detailIndex++;
            String line = (String) element;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(line, "input");
            Matcher matcher = userInfoPattern.matcher(line);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            kotlin.text.MatchResult groups;
            if (!matcher.matches()) {
                groups = null;
            } else {
                groups = new kotlin.text.Regex(userInfoPattern).matchEntire(line);
            }
            if (groups != null) {
                int userId = parseUserId((String) groups.getGroupValues().get(1), "用户");
                // Each user in the detail dump must already be in the user list and may appear
                // only once.
                if (!usersById.containsKey(userId) || stateById.containsKey(userId)) {
                    throw new IllegalStateException("用户状态与用户列表不一致");
                }
                node = new NodeBuilder(userId);
                // parentId is searched only in the trailing text after the closing brace, as a
                // whitespace-delimited token such as "parentId=10".
                Pattern parentPattern = Pattern.compile("(?:^|\\s)parentId=([0-9]+)(?:\\s|$)");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(parentPattern, "compile(...)");
                CharSequence sequence = (CharSequence) groups.getGroupValues().get(4);
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sequence, "input");
                Matcher parentMatcher = parentPattern.matcher(sequence);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(parentMatcher, "matcher(...)");
                kotlin.text.MatchResult parentGroups = adbwifi.AdbHelper.findMatch(parentMatcher, 0, sequence);
                if (parentGroups != null) {
                    node.parent = parseUserId((String) parentGroups.getGroupValues().get(1), "所属用户");
                }
                stateById.put(userId, node);
            } else {
                // An attribute line before the first UserInfo line has no user to attach to.
                if (node == null) {
                    throw new IllegalStateException("用户状态查询异常");
                }
                if (kotlin.text.StringsKt.startsWith(line, "    Type: ", false)) {
                    if (node.type != null) {
                        throw new IllegalStateException("用户类型重复");
                    }
                    // 10 is the length of the four-space indent plus "Type: ", so only the value
                    // remains.
                    String typeRaw = line.substring(10);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(typeRaw, "substring(...)");
                    String typeText = kotlin.text.StringsKt.trim(typeRaw).toString();
                    node.type = typeText;
                    kotlin.jvm.internal.Intrinsics.checkNotNull(typeText);
                    // Only system, full and profile types with an upper-case suffix are accepted,
                    // e.g. android.os.usertype.full.SECONDARY.
                    Pattern typePattern = Pattern.compile("android\\.os\\.usertype\\.(system|full|profile)\\.[A-Z_]+");
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(typePattern, "compile(...)");
                    if (!typePattern.matcher(typeText).matches()) {
                        throw new IllegalStateException("无法识别用户类型");
                    }
                } else if (kotlin.text.StringsKt.startsWith(line, "    State: ", false)) {
                    if (node.state != null) {
                        throw new IllegalStateException("用户状态重复");
                    }
                    // 11 is the length of the indent plus "State: ". Later only the exact value
                    // RUNNING_UNLOCKED counts as unlocked.
                    String stateRaw = line.substring(11);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(stateRaw, "substring(...)");
                    node.state = kotlin.text.StringsKt.trim(stateRaw).toString();
                } else {
                    // Any other kept line must be a profile-group line, and its value is the
                    // digits after "=" or ":" at the end of the line.
                    if (!kotlin.text.StringsKt.startsWith(line, "    profileGroupId=", false) && !kotlin.text.StringsKt.startsWith(line, "    Profile group id:", false)) {
                        throw new IllegalStateException("用户状态格式不完整");
                    }
                    Pattern groupPattern = Pattern.compile("(?:=|:)\\s*([0-9]+)\\s*$");
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(groupPattern, "compile(...)");
                    Matcher groupMatcher = groupPattern.matcher(line);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(groupMatcher, "matcher(...)");
                    kotlin.text.MatchResult groupGroups = adbwifi.AdbHelper.findMatch(groupMatcher, 0, line);
                    if (groupGroups == null) {
                        throw new IllegalStateException("无法识别用户所属空间");
                    }
                    int groupUser = parseUserId((String) groupGroups.getGroupValues().get(1), "所属用户");
                    int existingParent = node.parent;
                    // A non-negative parent already taken from parentId must agree with the group
                    // line. For example, parentId=10 followed by profileGroupId=11 throws.
                    if (existingParent >= 0 && existingParent != groupUser) {
                        throw new IllegalStateException("用户所属空间不一致");
                    }
                    node.parent = groupUser;
                }
            }
        }
        // Every detail user was checked to be listed and unique, so equal sizes mean every listed
        // user received details.
        if (stateById.size() != usersById.size()) {
            throw new IllegalStateException("部分用户状态缺失，未执行清理");
        }
        int profileCount = usersById.size();
        ArrayList profiles = new ArrayList<>(profileCount);
        for (Map.Entry entry : (Set<Map.Entry>) usersById.entrySet()) {
            int userId = ((Number) entry.getKey()).intValue();
            String userName = (String) entry.getValue();
            NodeBuilder nodeState = (NodeBuilder) kotlin.collections.MapsKt.getValue(stateById, userId);
            String userType = nodeState.type;
            if (userType == null) {
                throw new IllegalStateException("部分用户类型缺失");
            }
            // A profile user needs a parent that is a different listed user. Full and system users
            // are not checked here.
            if (kotlin.text.StringsKt.startsWith(userType, "android.os.usertype.profile.", false)) {
                int parentUser = nodeState.parent;
                if (parentUser < 0 || parentUser == userId || !usersById.containsKey(parentUser)) {
                    throw new IllegalStateException("无法确认分身空间所属用户");
                }
            }
            int parent = nodeState.parent;
            boolean unlocked = kotlin.jvm.internal.Intrinsics.areEqual(nodeState.state, "RUNNING_UNLOCKED");
            profiles.add(new User(userId, userName, userType, parent, unlocked));
        }
        if (!profiles.isEmpty()) {
            int profileSize = profiles.size();
            int profileIndex = 0;
            while (profileIndex < profileSize) {
                Object element = profiles.get(profileIndex);
                profileIndex++;
                // The package queries run only if the current user is in the built list. Otherwise
                // the loop ends and the final throw is reached.
                if (((User) element).id == currentUser) {
                    ArrayList packageList = new ArrayList<>();
                    int userSize = profiles.size();
                    int userIndex = 0;
                    while (userIndex < userSize) {
                        // Each user gets two commands: one listing installed packages and one
                        // listing packages including those with -u. The local named appId holds
                        // the user id here.
                        kotlin.Pair[] buttons = new kotlin.Pair[2];
                        Object element1 = profiles.get(userIndex);
                        userIndex++;
                        User p = (User) element1;
                        String installedKey = "INSTALLED_" + p.id;
                        int appId = p.id;
                        String installedCommand = "pm list packages --user " + appId;
                        buttons[0] = new kotlin.Pair(installedKey, installedCommand);
                        String knownKey = "KNOWN_" + appId;
                        String knownCommand = "pm list packages -u --user " + appId;
                        buttons[1] = new kotlin.Pair(knownKey, knownCommand);
                        kotlin.collections.CollectionsKt.addAll(packageList, kotlin.collections.CollectionsKt.listOf(buttons));
                    }
                    // The metadata dump is added after the per-user commands in the same batch, so
                    // all lists come from a single shell session. With failOnError true, any
                    // failing query aborts the scan.
                    LinkedHashMap metadataResults = runShellBatch(kotlin.collections.CollectionsKt.plus(packageList,
                            kotlin.collections.CollectionsKt.listOf(new kotlin.Pair("METADATA",
                            "dumpsys package | awk '\n/^  Package \\[/ { keep=1; print; next }\n/^[^ ]|^  [^ ]/ { keep=0 }\nkeep && /^    (appId=|userId=|pkgFlags=|flags=|sharedUser|pkg=|User [0-9]+:)/ { print }\n'"))),
                            true);
                    String metadataOutput = ((ShellResult) kotlin.collections.MapsKt.getValue(metadataResults, "METADATA")).body;
                    LinkedHashMap metadataByPackage = new LinkedHashMap<>();
                    Iterable metaLines = kotlin.text.StringsKt.lines(metadataOutput);
                    ArrayList nonBlankMeta = new ArrayList<>();
                    for (Object element1 : metaLines) {
                        Object elementCopy;
                        Object elementOriginal = elementCopy = element1;
                        if (!kotlin.text.StringsKt.isBlank((String) elementCopy)) {
                            nonBlankMeta.add(elementOriginal);
                        }
                    }
                    int metaSize = nonBlankMeta.size();
                    int metaIndex = 0;
                    PackageMetadata current = null;
                    while (metaIndex < metaSize) {
                        Object element1 = nonBlankMeta.get(metaIndex);
                        metaIndex++;
                        String line = (String) element1;
                        Pattern packagePattern = Pattern.compile("^  Package \\[([^\\]]+)\\].*$");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(packagePattern, "compile(...)");
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(line, "input");
                        Matcher matcher = packagePattern.matcher(line);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                        kotlin.text.MatchResult groups;
                        if (!matcher.matches()) {
                            groups = null;
                        } else {
                            groups = new kotlin.text.Regex(packagePattern).matchEntire(line);
                        }
                        // A repeated header for the same package reuses its existing record, so
                        // attributes from both blocks merge into one PackageMetadata.
                        if (groups != null) {
                            String packageName = (String) groups.getGroupValues().get(1);
                            validatePackageName(packageName);
                            Object existing = metadataByPackage.get(packageName);
                            if (existing == null) {
                                existing = new PackageMetadata();
                                metadataByPackage.put(packageName, existing);
                            }
                            current = (PackageMetadata) existing;
                            continue;
                        }
                        // An attribute line before any package header cannot be attributed to a
                        // package.
                        if (current == null) {
                            throw new IllegalStateException("应用身份查询返回异常内容");
                        }
                        Pattern appIdPattern = Pattern.compile("^    (?:userId|appId)=([0-9]+)\\s*$");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appIdPattern, "compile(...)");
                        Matcher appIdMatcher = appIdPattern.matcher(line);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appIdMatcher, "matcher(...)");
                        kotlin.text.MatchResult appIdGroups;
                        if (!appIdMatcher.matches()) {
                            appIdGroups = null;
                        } else {
                            appIdGroups = new kotlin.text.Regex(appIdPattern).matchEntire(line);
                        }
                        Pattern flagsPattern = Pattern.compile("^    (?:pkgFlags|flags)=\\[([^\\]]*)\\]\\s*$");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(flagsPattern, "compile(...)");
                        Matcher flagsMatcher = flagsPattern.matcher(line);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(flagsMatcher, "matcher(...)");
                        kotlin.text.MatchResult flagsGroups;
                        if (!flagsMatcher.matches()) {
                            flagsGroups = null;
                        } else {
                            flagsGroups = new kotlin.text.Regex(flagsPattern).matchEntire(line);
                        }
                        // Two different UIDs for the same package mark it invalid, which later
                        // protects it. The last value read is the one kept.
                        if (appIdGroups != null) {
                            int uid = parseUserId((String) appIdGroups.getGroupValues().get(1), "应用 UID");
                            int previousUid = current.appId;
                            if (previousUid >= 0 && previousUid != uid) {
                                current.invalid = true;
                            }
                            current.appId = uid;
                        } else if (flagsGroups != null) {
                            current.flagsKnown = true;
                            String flags = kotlin.text.StringsKt.trim((String) flagsGroups.getGroupValues().get(1)).toString();
                            Pattern spacePattern = Pattern.compile("\\s+");
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(spacePattern, "compile(...)");
                            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(flags, "input");
                            Matcher spaceMatcher = spacePattern.matcher(flags);
                            List flagList;
                            if (!spaceMatcher.find()) {
                                flagList = kotlin.collections.CollectionsKt.listOf(flags.toString());
                            } else {
                                ArrayList splitList = new ArrayList<>(10);
                                int splitIndex = 0;
                                do {
                                    splitList.add(flags.subSequence(splitIndex, spaceMatcher.start()).toString());
                                    splitIndex = spaceMatcher.end();
                                } while (spaceMatcher.find());
                                splitList.add(flags.subSequence(splitIndex, flags.length()).toString());
                                flagList = splitList;
                            }
                            current.system = current.system || flagList.contains("SYSTEM") || flagList.contains("UPDATED_SYSTEM_APP");
                        } else if (kotlin.text.StringsKt.startsWith(line, "    sharedUser", false)) {
                            current.shared = true;
                        } else if (!kotlin.text.StringsKt.startsWith(line, "    pkg=", false)) {
                            if (!CoreUtilsKt.matchesRegex("^    User [0-9]+:.*$", "compile(...)", line)) {
                                throw new IllegalStateException("应用身份查询格式不完整，未执行清理");
                            }
                            // A User line whose ceDataInode is anything other than all zeros
                            // records that user as holding data for the package. Lines without
                            // ceDataInode add nothing.
                            Pattern dataPattern = Pattern.compile("^    User ([0-9]+):.*\\bceDataInode=([0-9]+)(?:\\s|$).*$");
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dataPattern, "compile(...)");
                            Matcher dataMatcher = dataPattern.matcher(line);
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dataMatcher, "matcher(...)");
                            kotlin.text.MatchResult dataGroups;
                            if (!dataMatcher.matches()) {
                                dataGroups = null;
                            } else {
                                dataGroups = new kotlin.text.Regex(dataPattern).matchEntire(line);
                            }
                            if (dataGroups != null) {
                                CharSequence sequence = (CharSequence) dataGroups.getGroupValues().get(2);
                                Pattern zeroPattern = Pattern.compile("0+");
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(zeroPattern, "compile(...)");
                                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sequence, "input");
                                if (!zeroPattern.matcher(sequence).matches()) {
                                    Integer integer = parseUserId((String) dataGroups.getGroupValues().get(1), "数据用户");
                                    current.dataUsers.add(integer);
                                }
                            }
                        }
                    }
                    // The map capacity is the computed estimate or 16, whichever is larger. It
                    // only affects sizing, not contents.
                    int userCapacityBase = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(profiles, 10));
                    int minCapacity = 16;
                    int userCapacity = userCapacityBase < 16 ? 16 : userCapacityBase;
                    LinkedHashMap installedByUser = new LinkedHashMap<>(userCapacity);
                    int installedSize = profiles.size();
                    int installedIndex = 0;
                    while (installedIndex < installedSize) {
                        Object element1 = profiles.get(installedIndex);
                        installedIndex++;
                        User p = (User) element1;
                        installedByUser.put(p.id, parsePackageList(((ShellResult) kotlin.collections.MapsKt.getValue(metadataResults, "INSTALLED_" + p.id)).body));
                    }
                    int knownBase = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(profiles, 10));
                    int knownCapacity = knownBase >= 16 ? knownBase : minCapacity;
                    LinkedHashMap knownByUser = new LinkedHashMap<>(knownCapacity);
                    int knownSize = profiles.size();
                    int knownIndex = 0;
                    while (knownIndex < knownSize) {
                        Object element1 = profiles.get(knownIndex);
                        knownIndex++;
                        User p = (User) element1;
                        Integer key = p.id;
                        int appId = p.id;
                        // Each user's known set is the -u list plus the installed list, so every
                        // installed package is also known even if the -u output left it out.
                        Set known = parsePackageList(((ShellResult) kotlin.collections.MapsKt.getValue(metadataResults, "KNOWN_" + appId)).body);
                        Iterable installedForUser = (Iterable) kotlin.collections.MapsKt.getValue(installedByUser, appId);
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(installedForUser, "elements");
                        Number sizeNumber;
                        if (installedForUser instanceof Collection) {
                            sizeNumber = ((Collection) installedForUser).size();
                        } else {
                            sizeNumber = null;
                        }
                        int expected;
                        if (sizeNumber != null) {
                            int intValue = sizeNumber.intValue();
                            expected = known.size() + intValue;
                        } else {
                            expected = known.size() * 2;
                        }
                        int unionCapacity = kotlin.collections.MapsKt.mapCapacity(expected);
                        AbstractCollection union = new LinkedHashSet<>(unionCapacity);
                        union.addAll(known);
                        kotlin.collections.CollectionsKt.addAll(union, installedForUser);
                        knownByUser.put(key, union);
                    }
                    // allKnown stays 1 only if every package in every user's known set has a
                    // metadata record. With no users it is also 1.
                    Collection knownSets = knownByUser.values();
                    int allKnown;
                    l3: {
                        l4: {
                            if (knownSets == null || !knownSets.isEmpty()) {
                                Iterator setIterator = knownSets.iterator();
                                Set set;
                                do {
                                    if (!setIterator.hasNext()) {
                                        break l4;
                                    }
                                    set = (Set) setIterator.next();
                                } while (metadataByPackage.keySet().containsAll(set));
                                allKnown = 0;
                                break l3;
                            }
                        }
                        allKnown = 1;
                    }
                    ArrayList entries = new ArrayList<>();
                    int entrySize = profiles.size();
                    int entryIndex = 0;
                    while (entryIndex < entrySize) {
                        Object element1 = profiles.get(entryIndex);
                        entryIndex++;
                        User p = (User) element1;
                        Iterable knownForUser = (Iterable) kotlin.collections.MapsKt.getValue(knownByUser, p.id);
                        int knownCount = kotlin.collections.CollectionsKt.collectionSizeOrDefault(knownForUser, 10);
                        ArrayList entriesForUser = new ArrayList<>(knownCount);
                        for (String packageName : (Iterable<String>) knownForUser) {
                            PackageMetadata meta = (PackageMetadata) metadataByPackage.get(packageName);
                            int appId = p.id;
                            boolean installed = ((Set) kotlin.collections.MapsKt.getValue(installedByUser, appId)).contains(packageName);
                            String reason;
                            l5: {
                                int metaAppId;
                                // Protection is decided in order. Missing, invalid, UID-less or
                                // flag-less metadata protects the package first. Next come system
                                // packages and UIDs below 10000, Android's system UID range. Then
                                // this app, the fixed protected names, com.android. and other
                                // fixed prefixes.
                                if (meta != null && !meta.invalid && (metaAppId = meta.appId) >= 0 && meta.flagsKnown) {
                                    if (!meta.system && metaAppId >= 10000) {
                                        String ownPkg = this.ownPackage;
                                        if (!kotlin.jvm.internal.Intrinsics.areEqual(packageName, ownPkg) && !kotlin.text.StringsKt.startsWith(packageName, ownPkg.concat("."), false)
                                                && !PackageCleaner.protectedPackages.contains(packageName) && !kotlin.text.StringsKt.startsWith(packageName, "com.android.", false)
                                                && !kotlin.text.StringsKt.startsWith(packageName, "com.auralis.carcleaner.", false)
                                                && !packageName.equals("com.zalmevik.car")
                                                && !kotlin.text.StringsKt.startsWith(packageName, "com.zalmevik.car.", false)
                                                && !packageName.equals("com.zalmevik.app")
                                                && !kotlin.text.StringsKt.startsWith(packageName, "com.zalmevik.app.", false)) {
                                            // If any package anywhere in the dump lacks a valid
                                            // UID or known flags, every candidate is protected,
                                            // since shared-UID groups cannot be fully determined.
                                            Collection metaValues = metadataByPackage.values();
                                            if (metaValues == null || !metaValues.isEmpty()) {
                                                for (PackageMetadata other : (Collection<PackageMetadata>) metaValues) {
                                                    if (other.appId >= 0 && !other.invalid && other.flagsKnown) {
                                                        continue;
                                                    }
                                                    reason = "应用 UID 索引不完整，不能确认共享 UID 范围，已保护";
                                                    break l5;
                                                }
                                                reason = "";
                                            } else {
                                                reason = "";
                                            }
                                        } else {
                                            reason = "关键系统组件或清理器自身受保护";
                                        }
                                    } else {
                                        reason = "系统应用或系统 UID 受保护";
                                    }
                                } else {
                                    reason = "应用身份或系统标记不完整，已保护";
                                }
                            }
                            // Even a candidate with complete metadata is protected when some known
                            // package of any user has no metadata record.
                            if (reason.length() == 0 && allKnown == 0) {
                                reason = "部分应用身份缺失，无法完整确认共享 UID 范围，已保护";
                            }
                            // appId here is the user id. Locked users, user 0 and system-type
                            // users are blocked. Otherwise the user must be the current user, or a
                            // profile whose parent is the current user. With current user 10,
                            // profile 11 with parent 10 passes, while full user 12 is blocked.
                            if (reason.length() == 0) {
                                if (!p.unlocked) {
                                    reason = "目标用户尚未解锁，不能清理";
                                } else if (appId != 0) {
                                    String userType2 = p.type;
                                    if (!kotlin.text.StringsKt.startsWith(userType2, "android.os.usertype.system.", false)) {
                                        if (appId == currentUser || p.parentId == currentUser && kotlin.text.StringsKt.startsWith(userType2, "android.os.usertype.profile.", false)) {
                                            reason = "";
                                        } else {
                                            reason = "目标用户不属于当前已解锁的账号空间，请先在车机切换到相应账号";
                                        }
                                    } else {
                                        reason = "系统用户受保护，不能清理";
                                    }
                                } else {
                                    reason = "系统用户受保护，不能清理";
                                }
                            }
                            // A package that is not installed for this user but still recorded
                            // would be removed by a global uninstall. That is allowed only if no
                            // user has it installed, no other user has a known record, and no
                            // other user has recorded data.
                            if (reason.length() == 0 && !installed) {
                                Iterator installedIterator = installedByUser.entrySet().iterator();
                                Object installedOwner;
                                do {
                                    if (!installedIterator.hasNext()) {
                                        installedOwner = null;
                                        break;
                                    }
                                    installedOwner = installedIterator.next();
                                } while (!((Set) ((Map.Entry) installedOwner).getValue()).contains(packageName));
                                Map.Entry ownerEntry = (Map.Entry) installedOwner;
                                // When some user has the package installed, the reason is assigned
                                // inside the condition. The concatenation is never null, so the
                                // remaining checks are skipped.
                                if (ownerEntry == null || (reason = "用户 " + ownerEntry.getKey()
                                        + " 仍安装此包，不能全局清理残留")
                                        == null) {
                                    Iterator knownIterator = knownByUser.entrySet().iterator();
                                    Object knownOwner;
                                    Map.Entry knownEntry;
                                    do {
                                        if (!knownIterator.hasNext()) {
                                            knownOwner = null;
                                            break;
                                        }
                                        knownOwner = knownIterator.next();
                                        knownEntry = (Map.Entry) knownOwner;
                                    } while (((Number) knownEntry.getKey()).intValue() == appId
                                            || !((Set) knownEntry.getValue()).contains(packageName));
                                    Map.Entry knownMatch = (Map.Entry) knownOwner;
                                    if (knownMatch != null) {
                                        reason = "用户 " + knownMatch.getKey()
                                                + " 也有此包记录，全局卸载可能影响其数据，已阻止";
                                    } else {
                                        // meta is non-null here, because an empty reason can only
                                        // come out of the first metadata check with meta present.
                                        kotlin.jvm.internal.Intrinsics.checkNotNull(meta);
                                        Iterator dataIterator = meta.dataUsers.iterator();
                                        Object dataOwner;
                                        do {
                                            if (!dataIterator.hasNext()) {
                                                dataOwner = null;
                                                break;
                                            }
                                            dataOwner = dataIterator.next();
                                        } while (((Number) dataOwner).intValue() == appId);
                                        Number dataUser = (Integer) dataOwner;
                                        if (dataUser != null) {
                                            reason = CoreUtilsKt.concatWithInt(dataUser.intValue(), "系统还记录用户 ",
                                                    " 的应用数据，全局清理可能越过所选用户，已阻止");
                                        } else {
                                            reason = null;
                                        }
                                        if (reason == null) {
                                            reason = "";
                                        }
                                    }
                                }
                            }
                            List sharedList;
                            // Other packages whose UID equals this one's, sorted by name, form the
                            // shared list. It is empty when this package has no UID.
                            if (meta != null && meta.appId >= 0) {
                                LinkedHashMap sharedMap = new LinkedHashMap<>();
                                for (Map.Entry entry : (Set<Map.Entry>) metadataByPackage.entrySet()) {
                                    if (!kotlin.jvm.internal.Intrinsics.areEqual(entry.getKey(), packageName) && ((PackageMetadata) entry.getValue()).appId == meta.appId) {
                                        sharedMap.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                sharedList = kotlin.collections.CollectionsKt.sorted(sharedMap.keySet());
                            } else {
                                sharedList = kotlin.collections.CollectionsKt.emptyList();
                            }
                            boolean system = meta != null && meta.system;
                            // The shared-UID flag comes from either a sharedUser line or at least
                            // one same-UID peer, so either source alone triggers the warnings in
                            // planCleanup.
                            boolean sharedUid = meta != null && meta.shared || !sharedList.isEmpty();
                            int entryUserId = p.id;
                            entriesForUser.add(new PackageEntry(entryUserId, packageName, installed, system, reason, sharedUid, sharedList));
                        }
                        kotlin.collections.CollectionsKt.addAll(entries, entriesForUser);
                    }
                    // The profile records this cleaner, the users, all entries, the current user,
                    // the model and the metadata index used by planCleanup for the app UID.
                    return new DeviceProfile(this, profiles, entries, currentUser, model, metadataByPackage);
                }
            }
        }
        // Reached when the current user reported by the device is not in the parsed user list.
        throw new IllegalStateException("当前用户不在完整用户列表中，未执行清理");
    }
}
