package renlevia;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class JobReceiver extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e(Constants.TAG,"job started");
        // Returning false ends the job immediately, so no work is left running after this returns.
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e(Constants.TAG,"job finished");
        // Returning false means a stopped job is dropped rather than rescheduled.
        return false; // Answers the question: "Should this job be retried?"
    }
}
