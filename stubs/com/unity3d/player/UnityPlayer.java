// Stand-in for Unity's engine, which no registry serves and which is not rebuilt:
// UnitySendMessage writes the message to the log, so that a run shows what Unity was told.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.d("UnityPlayer", gameObject + "." + methodName + ": " + message);
	}
}
