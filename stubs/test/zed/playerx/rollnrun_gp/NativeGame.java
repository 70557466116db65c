package zed.playerx.rollnrun_gp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game: a Robolectric shadow in place of AndroidNDKHelper's native method.
 * It prints each text that the game receives and keeps them for the tests.
 */
@Implements(AndroidNDKHelper.class)
public class NativeGame {
	public static final List<String> received = new ArrayList<>();

	@Implementation
	protected static void CPPNativeCallHandler(String json) {
		System.out.println("game receives: " + json);
		received.add(json);
	}
}
