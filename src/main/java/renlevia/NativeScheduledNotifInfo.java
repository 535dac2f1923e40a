/*
 * Carries two lists of notifications to schedule, one unstructured and one structured, plus
 * integer IDs to cancel.
 */
package renlevia;

import java.util.List;

public class NativeScheduledNotifInfo {
    public List<UnstructuredNotifDesignDatum> unStructuredNotifsToBeScheduled;
    public List<SerializedNotification> structuredNotifsToBeScheduled;

    public List<Integer> notifsToBeCancelled;
}
