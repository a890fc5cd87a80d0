/*
 * A small Runnable in which step selects one action. Step 0 does nothing, 1 marks install step 0
 * succeeded, 2 publishes the remote session state, and 3 or any other value makes a static call on
 * the EglBase10 or EglBase14 connection class.
 */
package app.installer;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

public final class StartupTask implements Runnable {
    public final int step;

    public StartupTask(int step) {
        this.step = step;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                return;
            case 1:
                TaskState taskState = TaskState.SUCCESS;
                InstallFlow.setStepState(0, taskState);
                // Step 1 is set to RUNNING only when it is not already SUCCESS, so a completed
                // step is never moved back.
                if (InstallFlow.steps.get(1) != taskState) {
                    InstallFlow.setStepState(1, TaskState.RUNNING);
                    return;
                }
                return;
            case 2:
                RemoteSession.publishState();
                return;
            case 3:
                EglBase10Impl.EglConnection.a();
                return;
            default:
                EglBase14Impl.EglConnection.b();
                return;
        }
    }
}
