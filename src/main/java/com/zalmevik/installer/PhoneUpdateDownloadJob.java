/*
 * JobService that runs an update download through UpdateManager. If a check is already running, it
 * posts a JobFinishRunnable to the main thread and keeps the job open. Otherwise it loads the offers
 * and starts the download with two JobUpdateTask callbacks, ending the job at once when no
 * download starts.
 */
package com.zalmevik.installer;

import app.installer.JobUpdateTask;
import app.installer.UpdateManager;
import app.installer.JobFinishRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PhoneUpdateDownloadJob extends JobService {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds the parameters of the job in progress. It is cleared when no download starts, or when
   * the system stops that same job (compared by identity).
   */
  public volatile JobParameters pendingParams;

  @Override
  public final boolean onStartJob(JobParameters params) {
    pendingParams = params;
    if (UpdateManager.checking) {
      mainHandler.post(new JobFinishRunnable(this, params, 0));
      return true;
    }
    Context context = getApplicationContext();
    UpdateManager.INSTANCE.loadOffers(context);
    if (!UpdateManager.INSTANCE.startDownload(
      context,
      new JobUpdateTask(this, params, 0),
      new JobUpdateTask(this, params, 1)
    )) {
      pendingParams = null;
      return false;
    }
    return true;
  }

  @Override
  public final boolean onStopJob(JobParameters params) {
    if (pendingParams == params) pendingParams = null;
    // Returning false tells the system not to reschedule the stopped job.
    return false;
  }
}
