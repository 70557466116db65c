/*
 * Turns a broadcast into a status-bar notification. The text comes from the intent's "Alert"
 * extra, the default notification sound plays, and a tap opens AppActivity and dismisses the
 * notification.
 */
package zed.playerx.rollnrun_gp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

public class LocalPushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with no flags, so every notification opens AppActivity through an equal
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, AppActivity.class), 0);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
        
		android.support.v4.app.NotificationCompat.Builder mBuilder =
		        new android.support.v4.app.NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(context.getText(R.string.app_name))
		        .setAutoCancel(true)
		        .setSound(soundUri)
		        .setContentText(intent.getStringExtra("Alert"));
		
        mBuilder.setContentIntent(contentIntent);
        
		// Send the notification.
        mNM.notify(1, mBuilder.build());
	}
}
