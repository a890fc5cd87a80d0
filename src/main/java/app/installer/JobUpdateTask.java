/*
 * Callback bound to one PhoneUpdateDownloadJob and its JobParameters that either checks whether
 * they are still current or hands the finish to the job's main handler.
 */
package app.installer;

import android.app.job.JobParameters;

import com.zalmevik.installer.PhoneUpdateDownloadJob;

/**
 * Job callback. Kind 0 tells whether {@code params} are still the job's current parameters;
 * any other kind posts a {@link JobFinishRunnable} to the job's main handler.
 */
public final class JobUpdateTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final PhoneUpdateDownloadJob job;
    public final JobParameters params;
    public JobUpdateTask(PhoneUpdateDownloadJob job, JobParameters params, int kind) { this.job = job; this.params = params; this.kind = kind; }
    @Override public final Object invoke() {
        switch (kind) {
        // Reference comparison: true only if the job still holds this exact JobParameters object.
        case 0: return job.pendingParams == params;
        default: job.mainHandler.post(new JobFinishRunnable(job, params, 1)); break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
