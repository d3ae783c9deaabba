/*
 * Small file helpers: make directories, test existence, cut a path to its parent, and read a file
 * as UTF-8 text.
 */
package com.admixer.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
	/**
	 * True whether mkdirs made the directory now or it already existed.
	 */
	public static boolean makeDirs(String path) {
		try {
			File file = new File(path);
			return file.mkdirs() || file.isDirectory();
		} catch(Throwable e) {
			
		}
		return false;
	}
	
	public static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists(); 
	}
	
	/**
	 * Cuts at the last '/', so "a/b/c.txt" gives "a/b"; "/c.txt" and a bare name both give the
	 * empty string.
	 */
	public static String getParentPath(String path) {
		int pos = path.lastIndexOf('/');
		if(pos == -1) {
			return "";
		}
		return path.substring(0, pos);
	}
	
	/**
	 * Reads into one buffer sized by the file length and returns null on any error, closing the
	 * stream if it was opened.
	 */
	public static String readFileText(File file) {
		FileInputStream input = null;
		
		try {
			input = new FileInputStream(file);
			int length = (int)file.length();
			byte[] bytes = new byte[length];
			input.read(bytes);
			input.close();
			
			return new String(bytes, "UTF-8");
		} catch(Throwable e) {
			e.printStackTrace();
			
			if(input != null) {
				try {
					input.close();
				} catch(IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return null;
	}
	
	public static String readFileText(String path) {
		return readFileText(new File(path));
	}
}
