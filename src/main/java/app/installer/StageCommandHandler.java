/*
 * Three-way callback with two stored objects whose types depend on the kind. Kinds 0 and 1 pass a
 * command string and a timeout to InstallFlow.runShell and return its result. The last kind
 * records a download stage in InstallDiagnostics, then updates a shared stage title and posts a
 * status line for the stages it knows.
 */
package app.installer;

import adbwifi.VehicleBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class StageCommandHandler implements Function2 {
    public final int kind;
    public final Object second;
    public final Object third;

    public StageCommandHandler(Object obj, Object obj2, int i) {
        this.kind = i;
        this.second = obj;
        this.third = obj2;
    }

    @Override
    public final Object invoke(Object obj, Object serializable) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                int intValue = ((Integer) serializable).intValue();
                Intrinsics.checkNotNullParameter(str, "command");
                return InstallFlow.runShell((Ref.LongRef) this.second, (AdbSession) this.third, str, intValue, 8);
            case 1:
                String str2 = (String) obj;
                long longValue = ((Long) serializable).longValue();
                Intrinsics.checkNotNullParameter(str2, "command");
                // The long timeout goes through VehicleBinding.coerceLong with bounds 1 and 60000 before it is
                // narrowed to int.
                return InstallFlow.runShell((Ref.LongRef) this.second, (AdbSession) this.third, str2, (int) VehicleBinding.coerceLong(longValue, 1L, 60000L), 8);
            default:
                String str3 = (String) obj;
                int intValue2 = ((Integer) serializable).intValue();
                Intrinsics.checkNotNullParameter(str3, "stage");
                InstallDiagnostics installDiagnostics = (InstallDiagnostics) this.second;
                // The source number and the stage are recorded for every stage, including unknown
                // ones, before any title or status change.
                installDiagnostics.downloadSource = intValue2;
                installDiagnostics.append(str3, null);
                int hashCode = str3.hashCode();
                Ref.ObjectRef stageTitle = (Ref.ObjectRef) this.third;
                // The hash switch only narrows the choice; each branch still checks equals, so a
                // different string with the same hash changes nothing.
                if (hashCode != -321391979) {
                    if (hashCode != 972327569) {
                        if (hashCode == 986105905 && str3.equals("download_retry")) {
                            stageTitle.element = "下载安装包";
                            InstallFlow.postStatus("上个下载源未完成，正在切换备用来源…", null);
                            break;
                        }
                    } else if (str3.equals("download_check")) {
                        InstallFlow.postStatus("下载数据已接收，正在校验完整性…", null);
                        break;
                    }
                } else if (str3.equals("download_identity")) {
                    stageTitle.element = "核验安装包";
                    InstallFlow.postStatus("安装包完整，正在核对版本和签名…", null);
                    break;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
