/*
 * Counts launches and keeps the first-launch time in the private apprater preferences;
 * showRateDialog reads them to decide whether to prompt. app_launched must run on every launch for
 * the count to grow. Once the player rates or declines, DONT_SHOW_AGAIN stops both the counting
 * and any prompt that is not forced. Rating also sends rateCallBack with the coin award to the
 * native game.
 */
package zed.playerx.rollnrun_gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Asks the player to rate the app once it has been launched often enough over enough days,
 * and awards coins to the game for rating it.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) return;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAUNCH_COUNT, prefs.getLong(LAUNCH_COUNT, 0) + 1);
		// Zero means unset, so the first launch's time is written once and kept after that.
		if (prefs.getLong(DATE_FIRST_LAUNCH, 0) == 0) {
			editor.putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis());
		}
		editor.apply();
	}

	public static void showRateDialog(final Activity activity, boolean forceShow, final JSONObject params) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// forceShow skips every check. Otherwise the player must not have declined, must have at
		// least LAUNCHES_UNTIL_RATE_PROMPT launches, and DAYS_UNTIL_RATE_PROMPT, added straight to
		// a millisecond time, must have passed since the first launch.
		if (!forceShow && (prefs.getBoolean(DONT_SHOW_AGAIN, false)
				|| prefs.getLong(LAUNCH_COUNT, 0) < Config.LAUNCHES_UNTIL_RATE_PROMPT
				|| System.currentTimeMillis() < prefs.getLong(DATE_FIRST_LAUNCH, 0) + Config.DAYS_UNTIL_RATE_PROMPT)) {
			return;
		}

		String appName = activity.getString(R.string.app_name);
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy playing " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Config.APP_PKG_NAME)));
						// Saved before the coin message, so a failure while sending it still keeps
						// the prompt away.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
						try {
							// params is the caller's object and is changed in place; null params
							// throws here and is only logged, so no coins are sent.
							params.put("CoinsAwarded", Config.COIN_AWARD_ON_RATE);
							AndroidNDKHelper.SendMessageWithParameters("rateCallBack", params);
						} catch (Exception e) {
							Log.e("AppRater", "Cannot award the coins", e);
						}
					}
				})
				.setNeutralButton("Remind me later", null)
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
					}
				})
				.show();
	}
}
