// Stand-in for Unity's com.unity3d.player.UnityPlayer, which no registry serves: only the static
// currentActivity that UnityDebug reads. Unity's own player sets it; here the example and the tests do.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
