/*
 * Process-wide update state for the phone app, held in volatile static fields and persisted in the
 * "phone-update-offer-v1" preferences. loadOffers restores saved offers and a verified cached APK;
 * checkForUpdate and startDownload set checking and hand work to a single-thread executor;
 * scheduleUpdateJob queues a JobScheduler job when a newer offer still needs downloading. The
 * checking flag keeps check and download work from overlapping, and every visible change goes
 * through setStatus so the listener hears about it.
 */
package app.installer;

import core.ApplicationAction;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalmevik.installer.PhoneUpdateDownloadJob;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateManager {
   public static final UpdateManager INSTANCE = new UpdateManager();
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   public static volatile PublishedApk offer;
   public static volatile PublishedApk currentOffer;
   public static volatile PublishedApk carOffer;
   public static volatile long checkedAt;
   public static volatile String status = "检查手机版新版本";
   /**
    * True while a check or a download runs; both entry points refuse to start while it is set.
    */
   public static volatile boolean checking;
   /**
    * Null when no download is in progress; startDownload begins it at 0 and the progress callback
    * updates it.
    */
   public static volatile Integer downloadProgress;
   /**
    * loadOffers sets this only after the cached file passes both verification calls.
    */
   public static volatile File readyApk;
   public static volatile ApplicationAction updateJob;
   public static volatile kotlin.jvm.functions.Function0 listener;

   // Restores saved offers; clears all saved state when the main offer cannot be restored.
   public final synchronized void loadOffers(Context context) {
      if (currentOffer == null) {
         try {
            String saved = context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).getString("currentOffer", null);
            if (saved != null) {
               PublishedApk parsed = UpdateInstaller.parseManifest(saved, "com.zalmevik.app");
               // A saved current offer is kept only when its code is exactly 186; any other code
               // leaves currentOffer null.
               currentOffer = parsed.code != 186L ? null : parsed;
            }
         } catch (Throwable ignored) {
         }
      }

      if (carOffer == null) {
         try {
            String saved = context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).getString("carOffer", null);
            if (saved != null) {
               carOffer = UpdateInstaller.parseManifest(saved, "com.zalmevik.car");
            }
         } catch (Throwable ignored) {
         }
      }

      // The main offer is not restored during a check or download, or when one is already in
      // memory.
      if (!checking && offer == null) {
         Object result;
         try {
            String saved = context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).getString("offer", null);
            if (saved == null) {
               return;
            }

            PublishedApk parsed = UpdateInstaller.parseManifest(saved, "com.zalmevik.app");
            if (parsed.code == 186L) {
               currentOffer = parsed;
            }

            offer = parsed;
            checkedAt = context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).getLong("checkedAt", 0L);
            // Example: an offer with sha abc is looked for at <cacheDir>/updates/abc.apk; a
            // verification failure just leaves readyApk unset rather than clearing preferences.
            File file = new File(context.getCacheDir(), "updates/" + parsed.sha + ".apk");
            if (parsed.code > 186L && file.exists()) {
               Object verification;
               try {
                  UpdateInstaller.verifyFileDigest(file, parsed);
                  UpdateInstaller.verifyInstalledPackage(context, file, parsed);
                  verification = Unit.INSTANCE;
               } catch (Throwable error) {
                  verification = kotlin.ResultKt.createFailure(error);
               }

               if (!(verification instanceof kotlin.Result.Failure)) {
                  readyApk = file;
               }
            }

            setStatus(parsed.code <= 186L ? "已保留版本说明，等待检查"
               : readyApk != null ? "更新已准备好，点击安装"
               : "已保留新版本 " + parsed.version + "，可继续下载");
            result = Unit.INSTANCE;
         } catch (Throwable error) {
            result = kotlin.ResultKt.createFailure(error);
         }

         // The clear also drops attemptHash and attemptTime, so the next scheduleUpdateJob treats
         // the offer as never attempted.
         if ((result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null) != null) {
            context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).edit().clear().apply();
         }
      }
   }

   public final synchronized void checkForUpdate(Context context) {
      if (!checking) {
         // Offers are restored before checking is set, because loadOffers skips the main offer
         // while checking is true.
         this.loadOffers(context);
         downloadProgress = null;
         checking = true;
         kotlin.jvm.functions.Function0 listener = UpdateManager.listener;
         if (listener != null) {
            listener.invoke();
         }

         setStatus("正在检查新版本…");
         // The check runs on the single-thread executor, so it queues behind any running download
         // rather than overlapping it.
         executor.execute((Runnable) (new InstallDiagnosticsTask(context, 2)));
      }

   }

   public final synchronized boolean startDownload(Context context, kotlin.jvm.functions.Function0 callback, kotlin.jvm.functions.Function0 secondCallback) {
      if (checking) {
         return false;
      }

      PublishedApk pending = offer;
      if (pending != null) {
         if (pending.code <= 186L) {
            pending = null;
         }

         if (pending != null) {
            if (readyApk != null) {
               return false;
            }

            downloadProgress = 0;
            checking = true;
            // Recording the attempt's sha and time lets scheduleUpdateJob skip rescheduling the
            // same offer for 12 hours.
            context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).edit().putString("attemptHash", pending.sha).putLong("attemptTime", System.currentTimeMillis()).apply();
            kotlin.jvm.functions.Function0 listener = UpdateManager.listener;
            if (listener != null) {
               listener.invoke();
            }

            setStatus("正在后台下载更新…");
            executor.execute((Runnable) (new UpdateDownloadTask(pending, callback, context, secondCallback)));
            return true;
         }
      }

      return false;
   }

   public static void scheduleUpdateJob(Context context) {
      PublishedApk pending = offer;
      if (pending != null) {
         if (pending.code <= 186L) {
            pending = null;
         }

         if (pending != null && readyApk == null) {
            long elapsed = System.currentTimeMillis() - context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).getLong("attemptTime", 0L);
            // A job is scheduled when the attempt was for a different sha, the clock went
            // backwards, or 43200000 ms (12 hours) have passed; the same sha one hour after the
            // attempt means no job.
            if (!pending.sha.equals(context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).getString("attemptHash", null)) || 0L > elapsed || elapsed >= 43200000L) {
               setStatus("发现新版本 " + pending.version + "，等待后台下载");
               JobScheduler scheduler = context.getSystemService(JobScheduler.class);
               // An already pending job 12711 is left in place; a new job needs any network and
               // backs off exponentially, starting at 30 minutes.
               if (scheduler.getPendingJob(12711) == null) {
                  JobInfo job = (new JobInfo.Builder(12711, new ComponentName(context, PhoneUpdateDownloadJob.class))).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(1800000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
                  scheduler.schedule(job);
               }
            }
         }
      }

   }

   // Short state label for a newer offer, or null when there is none.
   public static String getBadgeText() {
      PublishedApk pending = offer;
      if ((pending != null ? pending.code : 0L) <= 186L) {
         return null;
      }
      // Precedence: a ready APK outranks download progress, which outranks an ongoing check.
      if (readyApk != null) {
         return "待安装";
      }
      if (downloadProgress != null) {
         return "下载中 " + downloadProgress + "%";
      }
      if (checking) {
         return "检查中";
      }
      if (kotlin.text.StringsKt.startsWith(status, "更新未完成", false)) {
         return "下载失败";
      }
      return "新版本";
   }

   // Updates the status text and notifies the listener when it changes.
   public static void setStatus(String status) {
      if (!Intrinsics.areEqual(UpdateManager.status, status)) {
         UpdateManager.status = status;
         kotlin.jvm.functions.Function0 listener = UpdateManager.listener;
         if (listener != null) {
            listener.invoke();
         }
      }
   }

   public static void saveOffers(Context context) {
      SharedPreferences.Editor editor = context.getSharedPreferences("phone-update-offer-v1", Context.MODE_PRIVATE).edit();
      PublishedApk offer = UpdateManager.offer;
      // A null offer is written as null, which removes that key; apply writes asynchronously.
      SharedPreferences.Editor withOffer = editor.putString("offer", offer != null ? UpdateInstaller.toJson(offer) : null);
      PublishedApk currentOffer = UpdateManager.currentOffer;
      SharedPreferences.Editor withCurrentOffer = withOffer.putString("currentOffer", currentOffer != null ? UpdateInstaller.toJson(currentOffer) : null);
      PublishedApk carOffer = UpdateManager.carOffer;
      withCurrentOffer.putString("carOffer", carOffer != null ? UpdateInstaller.toJson(carOffer) : null).putLong("checkedAt", checkedAt).apply();
   }
}
