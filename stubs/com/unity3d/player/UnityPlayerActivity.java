// Stand-in for Unity's engine activity, which no registry serves and which is not rebuilt:
// an Activity with nothing in it, so that MainActivity can take its place.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
