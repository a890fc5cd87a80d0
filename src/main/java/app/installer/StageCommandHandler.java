/*
 * Three-way callback with two stored objects whose types depend on the kind. Kinds 0 and 1 pass a
 * command string and a timeout to InstallFlow.runShell and return its result. The last kind
 * records a download stage in InstallDiagnostics, then updates a shared stage title and posts a
 * status line for the stages it knows.
 */
package app.installer;

import java.io.Serializable;

public final class StageCommandHandler implements t0.p_2 {
    public final int kind;
    public final Object second;
    public final Object third;

    public StageCommandHandler(Object obj, Object obj2, int i) {
        this.kind = i;
        this.second = obj;
        this.third = obj2;
    }

    @Override
    public final Object b(Object obj, Serializable serializable) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                int intValue = ((Integer) serializable).intValue();
                u0.f_2.e(str, "command");
                return InstallFlow.runShell((u0.k_2) this.second, (AdbConnection2) this.third, str, intValue, 8);
            case 1:
                String str2 = (String) obj;
                long longValue = ((Long) serializable).longValue();
                u0.f_2.e(str2, "command");
                // The long timeout goes through I0.l_2.i with bounds 1 and 60000 before it is
                // narrowed to int.
                return InstallFlow.runShell((u0.k_2) this.second, (AdbConnection2) this.third, str2, (int) I0.l_2.i(longValue, 1L, 60000L), 8);
            default:
                String str3 = (String) obj;
                int intValue2 = ((Integer) serializable).intValue();
                u0.f_2.e(str3, "stage");
                InstallDiagnostics installDiagnostics = (InstallDiagnostics) this.second;
                // The source number and the stage are recorded for every stage, including unknown
                // ones, before any title or status change.
                installDiagnostics.downloadSource = intValue2;
                installDiagnostics.append(str3, null);
                int hashCode = str3.hashCode();
                InstallFlow installFlow = InstallFlow.INSTANCE;
                u0.l_2 stageTitle = (u0.l_2) this.third;
                // The hash switch only narrows the choice; each branch still checks equals, so a
                // different string with the same hash changes nothing.
                if (hashCode != -321391979) {
                    if (hashCode != 972327569) {
                        if (hashCode == 986105905 && str3.equals("download_retry")) {
                            stageTitle.c = "下载安装包";
                            InstallFlow.postStatus("上个下载源未完成，正在切换备用来源…", null);
                            break;
                        }
                    } else if (str3.equals("download_check")) {
                        InstallFlow.postStatus("下载数据已接收，正在校验完整性…", null);
                        break;
                    }
                } else if (str3.equals("download_identity")) {
                    stageTitle.c = "核验安装包";
                    InstallFlow.postStatus("安装包完整，正在核对版本和签名…", null);
                    break;
                }
                break;
        }
        return j0.h_2.a;
    }
}
