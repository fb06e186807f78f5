/*
 * Drives the floating card window from a job that reschedules itself. scheduleJob cancels the
 * app's jobs and, when on, queues job 0 to run after 60 seconds. onStartJob does the work and
 * schedules again, giving a chain of runs about a minute apart. doJobWork fills the window from
 * due cards only when its queue is empty, and the settings screens and tile also call it directly.
 */
package me.i38.anki;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class MainJob extends JobService {
    private boolean running = false;
    
    /**
     * Synchronized because the job, the quick settings tile and the settings screen all reach it.
     * If the queue is empty and nothing is due, the window is left as it is.
     */
    public static synchronized void doJobWork() {
        if (FloatCardWindow.getInstance().isQueueEmpty()) {
            List<Card> cards = BookManager.getInstance().getDueCards();
            if (cards.size() > 0) {
                FloatCardWindow.getInstance().addCards(cards);
                FloatCardWindow.getInstance().show();
            }
        } else FloatCardWindow.getInstance().show();
    }
    
    public static boolean scheduleJob(boolean on) {
        Log.d("ankilog", "Job scedule " + on);
        Context context = MainApplication.getContext();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first leaves at most one pending job 0, and turning off leaves none.
        scheduler.cancelAll();
        if (on) {
            ComponentName componentName = new ComponentName(context, MainJob.class);
            JobInfo jobInfo = new JobInfo.Builder(0, componentName)
                .setMinimumLatency(60000).setOverrideDeadline(60000).build();
            int result = scheduler.schedule(jobInfo);
            FloatCardWindow.getInstance().show();
            return result == JobScheduler.RESULT_SUCCESS;
        } else {
            FloatCardWindow.getInstance().hide();
            return true;
        }
    }
    
    /**
     * Reports whether job 0 is pending. Other screens treat this as the real on/off state of the
     * card service.
     */
    public static boolean isJobScheduled() {
        JobScheduler scheduler = (JobScheduler) MainApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfos = scheduler.getAllPendingJobs();
        boolean result = false;
        for (JobInfo jobInfo: jobInfos) {
            if (jobInfo.getId() == 0) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    private void checkAndRun() {
        // On Android M and later the work is skipped without external storage write permission,
        // but onStartJob still reschedules.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            doJobWork();
    }
    
    @Override public boolean onStartJob(JobParameters param) {
        Log.d("ankilog", "Job started! " + System.currentTimeMillis()/1000);
        running = true;
        // Work and rescheduling fail separately, so an error in the work does not break the chain.
        try {
            checkAndRun();
        } catch (Exception e) {
            Log.d("ankilog", "doJob", e);
        }
        try {
            scheduleJob(true);
        } catch (Exception e) {
            Log.d("ankilog", "sceduleJob", e);
        }
        running = false;
        // False tells the scheduler the work is already finished.
        return false;
    }

    @Override public boolean onStopJob(JobParameters param) {
        Log.d("ankilog", "Job stoped!" + System.currentTimeMillis()/1000);
        return running;
    }
}
