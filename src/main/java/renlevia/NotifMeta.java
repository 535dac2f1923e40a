/*
 * Carries one public, mutable notification type string and nothing else.
 */
package renlevia;

public class NotifMeta {
    public String notifType;
}
