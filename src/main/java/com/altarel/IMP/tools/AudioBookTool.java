/*
 * Finds audiobook files under the configured SD card path by matching file names against the
 * configured audiobook extensions. Matching paths are collected through RealPlayerTools, or the
 * filter and extension list are passed to RealPlayerTools.isExtention.
 */
package com.altarel.IMP.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class AudioBookTool {
	public static List<String> getAudioBookFiles() {
		List<String> files = new ArrayList<String>();
		RealPlayerTools.addFilePathToList(IMPConfiguration.SDCARD_PATH, new AudioBookFilter(), files);
		return files;
	}
	
	public static boolean isExisted() {
		return RealPlayerTools.isExtention(IMPConfiguration.SDCARD_PATH, new AudioBookFilter(),
				IMPConfiguration.audibookExtensions);
	}
	
	private static class AudioBookFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			boolean extensionSupported = false;
			for (int i = 0; i < IMPConfiguration.audibookExtensions.length; i++) {
				// Only the file name is lowercased, so a configured extension matches only if it
				// is written in lowercase.
				if (filename.toLowerCase().endsWith(IMPConfiguration.audibookExtensions[i])) {
					extensionSupported = true;
					break;
				}
			}
			return extensionSupported;
		}
	}

}
