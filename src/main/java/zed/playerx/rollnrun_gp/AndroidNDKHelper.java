/*
 * Carries calls between the native game and a Java receiver object. ReceiveCppMessage looks the
 * named method up by reflection on the object that SetNDKReciever stored and queues it on a
 * main-looper Handler, so it runs later on the UI thread and not on the native caller's thread.
 * SetNDKReciever must come first; without a receiver the lookup throws and the error is only
 * logged. SendMessageWithParameters builds the same two-key JSON and hands it to native code at
 * once, on the caller's thread.
 */
package zed.playerx.rollnrun_gp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

/**
 * Bridge between the native game and Java. A native call is a JSON text naming a public
 * void name(JSONObject) method of the receiver and carrying its parameters; it runs on the UI thread.
 * Messages to the game go the other way as the same kind of text.
 */
public class AndroidNDKHelper {
	private static final String TAG = "AndroidNDKHelper";
	private static final String CALLING_METHOD_NAME = "calling_method_name";
	private static final String CALLING_METHOD_PARAMS = "calling_method_params";

	private static Object callHandler = null;

	private static final Handler NDKHelperHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			NDKMessage message = (NDKMessage) msg.obj;
			try {
				message.methodToCall.invoke(callHandler, message.methodParams);
			} catch (Exception e) {
				Log.e(TAG, "Call to " + message.methodToCall.getName() + " failed", e);
			}
		}
	};

	/** Implemented by the native game. */
	static native void CPPNativeCallHandler(String json);

	public static void SetNDKReciever(Object receiver) {
		callHandler = receiver;
	}

	/** Called by the native game. */
	public static void ReceiveCppMessage(String json) {
		try {
			JSONObject call = new JSONObject(json);
			NDKMessage message = new NDKMessage();
			// getMethod finds only public methods that take one JSONObject; an unknown name throws
			// here, so nothing is queued.
			message.methodToCall = callHandler.getClass().getMethod(call.getString(CALLING_METHOD_NAME), JSONObject.class);
			// Missing or non-object params give null, which the method then receives.
			message.methodParams = call.optJSONObject(CALLING_METHOD_PARAMS);
			NDKHelperHandler.sendMessage(NDKHelperHandler.obtainMessage(0, message));
		} catch (Exception e) {
			Log.e(TAG, "Cannot call " + json, e);
		}
	}

	public static void SendMessageWithParameters(String methodName, JSONObject params) {
		try {
			JSONObject message = new JSONObject();
			message.put(CALLING_METHOD_NAME, methodName);
			message.put(CALLING_METHOD_PARAMS, params);
			CPPNativeCallHandler(message.toString());
		} catch (Exception e) {
			Log.e(TAG, "Cannot send " + methodName, e);
		}
	}
}
