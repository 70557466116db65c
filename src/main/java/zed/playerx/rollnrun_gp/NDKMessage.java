/*
 * Pairs a reflected Method with the JSONObject of parameters meant for it.
 */
package zed.playerx.rollnrun_gp;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class NDKMessage {
	public Method methodToCall;
	public JSONObject methodParams;
}
