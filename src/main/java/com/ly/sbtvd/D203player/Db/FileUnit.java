/*
 * Lists recording files from the directory given by SPStorage's record path, keeping regular files
 * over 1024 bytes that FileType classifies as video or whose path ends in ".trp", optionally
 * narrowed by a case-insensitive name match. It also deletes a fixed "21.ts" under the app video
 * path and appends text to a log file there.
 */
package com.ly.sbtvd.D203player.Db;

import android.text.TextUtils;

import com.ly.sbtvd.D203player.Act.App;
import com.ly.sbtvd.D203player.Common.FileType;
import com.ly.sbtvd.D203player.Common.SPStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUnit {
	private static final String TAG = "----FileUnit";

	/**
	 * Returns an empty ArrayList when the directory is missing, unreadable or has no matches;
	 * otherwise it returns a fixed-size Arrays.asList view, so adding to or removing from that
	 * result fails.
	 */
	public static List<File> getAllRecord() {
		List<File> videos = new ArrayList<File>();
		File mDirectory = new File(SPStorage.getInstance().getRecordPath());
		File[] files = mDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile()
						&& pathname.length() > 1024) {
					if (FileType.isVideo(FileType.getFileTypeByPath(pathname
							.getPath()))) {
						return true;
					} else if (pathname.getPath().endsWith(".trp")) {
						return true;
					}
				}
				return false;
			}
		});

		if (files != null && files.length > 0) {
			videos = Arrays.asList(files);
		}

		return videos;
	}

	/**
	 * name must not be null; for example, "news" matches "Evening_NEWS.trp" once it passes the
	 * size check.
	 */
	public static List<File> getRecordByName(final String name) {
		List<File> videos = new ArrayList<File>();
		File mDirectory = new File(SPStorage.getInstance().getRecordPath());
		File[] files = mDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile()
						&& pathname.getName().toLowerCase().contains(
								name.toLowerCase())
						&& pathname.length() > 1024) {
					if (FileType.isVideo(FileType.getFileTypeByPath(pathname
							.getPath()))) {
						return true;
					} else if (pathname.getPath().endsWith(".trp")) {
						return true;
					}
				}
				return false;
			}
		});

		if (files != null && files.length > 0) {
			videos = Arrays.asList(files);
		}

		return videos;
	}

	public static void deleteFile() {
		File file = new File(App.getVideoPath() + "/21.ts");
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Set on the first input2File call and reused afterwards, so a later change to
	 * App.getVideoPath is not picked up.
	 */
	private static String path;

	public static boolean input2File(String input) {
		if (TextUtils.isEmpty(path)) {
			path = App.getVideoPath() + "/log.txt";
		}
		BufferedWriter bw = null;
		try {
			// Opened in append mode, and input is written as given with no newline added, so
			// callers supply their own separators.
			FileWriter fw = new FileWriter(path, true);
			bw = new BufferedWriter(fw);
			bw.write(input);
			// Flushed here, so a failed write (such as a full disk) returns false.
			bw.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

}
