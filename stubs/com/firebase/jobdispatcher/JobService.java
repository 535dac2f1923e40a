// Stand-in for Firebase JobDispatcher's job service (com.firebase.jobdispatcher.JobService): an Android Service whose
// subclass answers job starts and stops.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Returns whether work is still going on for the job. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns whether the stopped job should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
