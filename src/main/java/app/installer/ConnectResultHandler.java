/*
 * Handles the two callbacks of a connect-and-scan run for a CleanerController, with the mode
 * picked by constructor argument order. Mode 0 forwards progress messages to the main thread. Mode
 * 1 receives the final result. On success it stores the host and port in preferences and installs
 * the cleaner and device profile on the view. It then picks the user space, writes a summary log
 * and refreshes the user list. On failure it closes and clears the connection and shows a retry
 * hint. Both outcomes finish by refreshing the package list.
 */
package app.installer;

import android.content.Context;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ConnectResultHandler implements Function1 {
    public final int mode;
    public final DiagnosticConnection connection;
    public final CleanerController owner;

    /**
     * Connection first, then owner, gives mode 1, the result handler. The other order gives mode
     * 0.
     */
    public ConnectResultHandler(DiagnosticConnection connection, CleanerController owner) {
        this.mode = 1;
        this.connection = connection;
        this.owner = owner;
    }

    public ConnectResultHandler(CleanerController owner, DiagnosticConnection connection) {
        this.mode = 0;
        this.owner = owner;
        this.connection = connection;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                {
                    String message = (String) value;
                    Intrinsics.checkNotNullParameter(message, "message");
                    CleanerController owner = this.owner;
                    // Progress may arrive off the main thread, so the status update is posted with
                    // code 2 to the view's handler.
                    owner.mainHandler.post(new ScanStatusUpdate(owner, this.connection, message, 2));
                    return Unit.INSTANCE;
                }
            default:
                {
                    DiagnosticConnection connection = this.connection;
                    CleanerController owner = this.owner;
                    Object outcome = value;
                    Throwable throwable = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
                    if (throwable == null) {
                        // On success, the outcome is a pair holding the cleaner in first and the
                        // profile in second.
                        Pair pair = (Pair) outcome;
                        PackageCleaner cleaner = (PackageCleaner) pair.getFirst();
                        DeviceProfile profile = (DeviceProfile) pair.getSecond();
                        // The host and port are saved only after a successful scan, so a failed
                        // attempt never replaces the stored endpoint.
                        connection.activity.getSharedPreferences("vehicle-cleaner", Context.MODE_PRIVATE).edit().putString("host", connection.host).putString("port", String.valueOf(connection.port)).apply();
                        owner.cleaner = cleaner;
                        owner.snapshot = profile;
                        // Prefer the clone user space that belongs to the profile's user
                        User cloneUser = null;
                        ArrayList users = profile.items;
                        int size = users.size();
                        for (int i = 0; i < size; i++) {
                            User user = (User) users.get(i);
                            // The first user whose parentId equals profile.count and whose type
                            // passes the StringsKt.contains check against "CLONE" is chosen. If none
                            // matches, selectedUser falls back to profile.count itself.
                            if (user.parentId == profile.count && StringsKt.contains(user.type, "CLONE", false)) {
                                cloneUser = user;
                                break;
                            }
                        }
                        owner.selectedUser = cloneUser != null ? cloneUser.id : profile.count;
                        owner.log = "扫描成功\n车机：" + profile.model + "\n地址：" + (owner.connection != null ? owner.connection.endpoint : null) + "\n用户空间：" + profile.items.size() + "\n包记录：" + profile.extras.size();
                        owner.setScanning("已连接 " + profile.model + " · " + (owner.connection != null ? owner.connection.endpoint : null), false);
                        owner.refreshUserSpaces();
                    } else {
                        DiagnosticConnection current = owner.connection;
                        if (current != null) {
                            // The connection is closed before it is cleared, so a failed scan
                            // leaves no open connection on the view.
                            current.close();
                        }
                        owner.connection = null;
                        String message = throwable.getMessage();
                        // A null message, or one rejected by StringsKt.isBlank, is replaced by a generic
                        // "connection interrupted, rescan" text.
                        String reason = message == null || StringsKt.isBlank(message) ? "连接中断，请重新扫描" : message;
                        owner.log = "扫描失败\n" + reason;
                        owner.setScanning((owner.log + "\n") + "点击连接并扫描重试", false);
                    }
                    // This runs for both success and failure, so the package list always matches
                    // the new connection state.
                    owner.refreshPackages();
                    return Unit.INSTANCE;
                }
        }
    }
}
