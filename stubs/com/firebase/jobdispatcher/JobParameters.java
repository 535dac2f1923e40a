// Stand-in for Firebase JobDispatcher's job description (com.firebase.jobdispatcher.JobParameters), handed to a
// JobService; the project reads none of its members.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
