/*
 * Empty class; the receiver names android.support.v4.app.NotificationCompat in full rather than
 * this one.
 */
package zed.playerx.rollnrun_gp;

public class NotificationCompat 
{
}
