package com.example;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalStorageTest {
    // The machine's own mount table decides the answer: its first FUSE mount point other than the
    // primary storage, or "" where it has none.
    @Test
    public void givesTheFirstOtherFuseMountPoint() throws IOException {
        String expected = "";
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String point = line.split(" ")[1];
            if (line.contains("/dev/fuse") && !point.contains("/legacy") && !point.contains("/mnt/shell")
                    && !point.equals(Environment.getExternalStorageDirectory().getPath())) {
                expected = point;
                break;
            }
        }
        assertEquals(expected, ExternalStorage.GetMountedPath());
    }
}
