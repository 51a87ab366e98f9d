package com.norratro.utils;

import java.io.File;

/**
 * ファイル操作.
 */
public class FileUtil {

	/**
	 * ファイルまたはディレクトリを中身ごと削除する. 無いものは何もしない.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static void deleteRecursive(File file) {
		delete(file);
	}

	public static void deleteRecursively(File file) {
		delete(file);
	}
}
