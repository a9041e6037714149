/*
 * Measures this app's memory use by asking ActivityManager for the memory info of the current
 * process and summing total PSS, which Debug.MemoryInfo reports in kilobytes.
 */
package com.example;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class UnityDebug
{
    private static long getUsedMemorySize() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Only this process's pid is passed, so the array normally has one entry and the sum
        // equals that entry.
        int[] pids = new int[] {
                //プロセスID
                android.os.Process.myPid()
        };

        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);

        long sumMemories = 0;
        for (Debug.MemoryInfo mi : memoryInfos) {
            sumMemories += mi.getTotalPss();
        }

        return sumMemories; //KB
    }
}
