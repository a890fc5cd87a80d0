/*
 * Finishes a PhoneUpdateDownloadJob's job from a posted Runnable. Kind 0 reports it with a
 * reschedule request and any other kind without one. The job is finished only when its
 * pendingParams still refer to the same JobParameters.
 */
package app.installer;

import android.app.job.JobParameters;

import com.zalmevik.installer.PhoneUpdateDownloadJob;

public final class JobFinishRunnable implements Runnable {
    public final int kind;
    public final PhoneUpdateDownloadJob job;
    public final JobParameters params;

    public JobFinishRunnable(PhoneUpdateDownloadJob phoneUpdateDownloadJob, JobParameters jobParameters, int i) {
        this.kind = i;
        this.job = phoneUpdateDownloadJob;
        this.params = jobParameters;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PhoneUpdateDownloadJob phoneUpdateDownloadJob = this.job;
                JobParameters jobParameters = this.params;
                // Identity comparison: a runnable built for an older job run does nothing once a
                // newer one is pending.
                if (phoneUpdateDownloadJob.pendingParams == jobParameters) {
                    // pendingParams is cleared before jobFinished, so a second runnable for the
                    // same parameters finds no match and cannot finish the job twice.
                    phoneUpdateDownloadJob.pendingParams = null;
                    // true asks the scheduler to run the job again later.
                    phoneUpdateDownloadJob.jobFinished(jobParameters, true);
                    return;
                }
                return;
            default:
                PhoneUpdateDownloadJob phoneUpdateDownloadJob2 = this.job;
                JobParameters jobParameters2 = this.params;
                if (phoneUpdateDownloadJob2.pendingParams == jobParameters2) {
                    phoneUpdateDownloadJob2.pendingParams = null;
                    phoneUpdateDownloadJob2.jobFinished(jobParameters2, false);
                    return;
                }
                return;
        }
    }
}
