// Stand-in for the device's ActivityManager.getProcessMemoryInfo, for which Robolectric returns null:
// one Debug.MemoryInfo a pid, holding the PSS of this running process, read from /proc/self/smaps_rollup.
// The rest of ActivityManager keeps Robolectric's own shadow.
package device;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowActivityManagerMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
        int pssKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup"))) {
            if (line.startsWith("Pss:")) pssKb = Integer.parseInt(line.replaceAll("\\D", ""));
        }
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = pssKb;
        }
        return infos;
    }
}
