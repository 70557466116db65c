package zed.playerx.rollnrun_gp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, standing in for the device and the native game: launches AppActivity under Robolectric
 * with the billing service stand-in, sends the native calls of the file -Dcalls names (one JSON text
 * a line) one by one through AndroidNDKHelper's native entry, answers each buy screen with the
 * stand-in's answer, and prints the log and every message that the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		BillingService billing = new BillingService();
		billing.install();
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			System.out.println("native call: " + call);
			AndroidNDKHelper.ReceiveCppMessage(call);
			settle();
			billing.answerBuyScreen(controller.get());
			settle();
		}
		controller.pause().stop().destroy();
	}

	/** Lets the UI thread and the billing worker threads finish what they have started. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean working = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				working |= thread.getName().equals("IabHelper");
			}
			if (!working && shadowOf(Looper.getMainLooper()).isIdle()) return;
			Thread.sleep(5);
		}
	}
}
