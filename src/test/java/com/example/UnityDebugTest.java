/*
 * Calls UnityDebug's private static getUsedMemorySize by reflection, with a Robolectric activity
 * set as Unity's current activity, and checks that it reports over 10,000 KB.
 */
package com.example;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.unity3d.player.UnityPlayer;

@RunWith(RobolectricTestRunner.class)
public class UnityDebugTest {
    @Test
    public void givesThisProcessMemoryUseInKb() throws Exception {
        // The activity is set before the call, since the player's static activity is what the
        // method's caller environment provides.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Method method = UnityDebug.class.getDeclaredMethod("getUsedMemorySize");
        method.setAccessible(true);
        // invoke takes null because the method is static; its long result arrives boxed, hence the
        // cast to Long.
        long kb = (Long) method.invoke(null);
        // A JVM running Robolectric holds well over 10 MB.
        assertTrue("used memory " + kb, kb > 10_000);
    }
}
