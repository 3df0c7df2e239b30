package com.weldenor.gdserver.service;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Readers cannot tell a missing file from an empty one, because readFile returns null for both.
 */
public interface SystemSupport {
	
	ProcessBuilder getProcessBuilder(List<String> command);
	
	File getFile(String fileName);
	
	Date getCurrentDate();
	
	long currentTimeMillis();
	
	/**
	 * 
	 * @param fileName
	 * @param data
	 * @return true if file was saved successfully, otherwise false
	 */
	boolean saveFile(String fileName, byte[] data);
	
	/**
	 * 
	 * @param fileName
	 * @return file content or null if the file was not found, or if it's empty. 
	 */
	byte[] readFile(String fileName);
	
	boolean deleteFile(String fileName);
	
	boolean renameFile(String oldFileName, String newFileName);
	
}
