/*
 * Finds the mount point of an extra external storage volume by scanning /proc/mounts for FUSE
 * entries, skipping the primary external storage path and legacy or shell views, and returns ""
 * when none is found or the file cannot be read.
 */
package com.example;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

// SDカードの物理パスの取得
public class ExternalStorage {
	// 外付けストレージのパス名取得
	public static String GetMountedPath()
	{	
		File f = new File("/proc/mounts");
		if (!f.exists()) {
			return "";
		}

		Scanner scan = null;
		try{
			scan = new Scanner(new FileInputStream(f));
			String line;
			while(scan.hasNextLine()){
				line = scan.nextLine();
				if (line.contains("/dev/fuse")){
					// The second space-separated field of a mounts line is the mount point, e.g.
					// "/dev/fuse /storage/1234-ABCD fuse ..." yields "/storage/1234-ABCD".
					line = line.split(" ")[1];
					if(line.contains("/legacy") || line.contains("/mnt/shell") || line.equals(Environment.getExternalStorageDirectory().getPath())){
						continue;
					}else{
						return line;
					}         
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} finally {
			// The Scanner owns the input stream, so closing it here also releases the file on
			// every return path.
			if (scan != null) {
				scan.close();
			}
		}
		return "";
	}

}
