/*
 * Keeps a process-wide store of string payloads as files under the app cache directory's data
 * folder. init builds the singleton and records the context. load, save and delete then recreate
 * the folder if needed and map a name to a file, so "usage" becomes <cache
 * dir>/data/usage_cacheFile. instance returns null until init has run, so callers check isValid
 * first.
 */
package com.jallerio.neuriohome.neuriowrapper.helper;

import android.content.Context;

import com.jallerio.neuriohome.utils.Utils;

import java.io.File;

public class DataCacher {
	private static DataCacher self = null;
	private static Context context;
	private static String folder = "";
	
	private static final String CACHE_SUFFIX = "_cacheFile";
	
	private DataCacher(Context context) {
		this.context = context;
		createFolder();
	}
	
	public static DataCacher instance() {
		return self;
	}
	
	public static DataCacher init(Context context) {
		self = new DataCacher(context);
		return self;
	}
	
	public static boolean isValid() {
		return context != null;
	}
	
	private void createFolder() {
		folder = Utils.getAppCacheDir(context) + "/data/";
		File dir = new File(folder);
		if (!dir.exists()) {
			dir.mkdirs();
		}		
	}
	
	public String load(String cacheFileName) {
		createFolder();
		return Utils.loadFile(context, folder + cacheFileName + CACHE_SUFFIX);
	}
	
	public void save(String cacheFileName, String jsonString){
		createFolder();
		Utils.saveFile(context, folder + cacheFileName + CACHE_SUFFIX, jsonString);
	}
	
	public void delete(String cacheFileName) {
		createFolder();
		File file = new File(folder + cacheFileName + CACHE_SUFFIX);
		file.delete();
	}

	// deletes every file in the cache folder
	public void wipe() {
		// wipe does not call createFolder, so it lists the path left by the last createFolder
		// call; listFiles returns null for a missing folder, and the check skips it.
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}


}
