/*
 * Builds FilenameFilter objects for the file browsers: one drops names with a leading dot, and the
 * other keeps only names that end in a known video extension. Each call returns a new anonymous
 * filter. Neither filter looks at dir, so a folder passes the video filter only when its own name
 * ends in such an extension.
 */
package org.taltalix.ro.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * File name filters for the browsers.
 */
public class ROFileFilter {
	private static final String[] VIDEO_EXTENSIONS = { ".mp4", ".m4v", ".3gp", ".3g2", ".wmv", ".mov" };

	/**
	 * Every file and folder except hidden ones (a leading dot, such as .nomedia).
	 */
	public static FilenameFilter getAllFileFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !name.startsWith(".");
			}
		};
	}

	/**
	 * Names of video files, by their extension in any case.
	 */
	public static FilenameFilter getVideoFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Lowercasing first lets "CLIP.MP4" match ".mp4".
				String lower = name.toLowerCase();
				for (String ext : VIDEO_EXTENSIONS) {
					if (lower.endsWith(ext))
						return true;
				}
				return false;
			}
		};
	}
}
