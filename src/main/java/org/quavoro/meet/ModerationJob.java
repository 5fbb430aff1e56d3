/*
 * Job service that hands moderation work for the shared MeetSession to a new thread, passing along
 * the job parameters. onStartJob returns true so the job stays open while that thread works.
 * onStopJob returns true to ask the system to reschedule the job if it stops it early.
 */
package org.quavoro.meet;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import unnamed.MeetSession;
import unnamed.UiTask3;
import unnamed.UpdateUtils;

/** Runs moderation work on a background thread. */
public final class ModerationJob extends JobService {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(UpdateUtils.localizedContext(base));
    }

    public boolean onStartJob(JobParameters params) {
        new Thread(new UiTask3(this, MeetSession.get(this), params, 9)).start();
        return true;
    }

    public boolean onStopJob(JobParameters ignored) {
        return true;
    }
}
