/*
 * Creates, switches and deletes the on-disk folder tree of a project and keeps the current project
 * name and group in default SharedPreferences. makeDir() and changeDir() store those prefs and
 * call initPath(). initPath() rewrites the static and per-application directory paths on
 * ApplicationROBOTIS from the name and group, then creates the folders through checkDir(Context,
 * ...). Several methods cast the Context to ApplicationROBOTIS, so callers must pass that
 * application object. Failures surface as a bare Exception with no message.
 */
package com.prinotra.smart.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.prinotra.sdk.connection.ApplicationROBOTIS;
import com.prinotra.smart.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Dir {

	/**
	 * mkdir creates only the last path segment, so each entry's parent must already exist or come
	 * earlier in the array; a folder that already exists counts as success.
	 */
	public static void makeDefaultDir() throws Exception {
		String[] DIR = { ApplicationROBOTIS.ROBOPLUS_DIR, ApplicationROBOTIS.SMART_DIR };

		for (String s : DIR) {
			File file = new File(s);
			if (!file.exists() && !file.mkdir()) {
				throw new Exception();
			}
		}
	}

	/**
	 * The group comes from the custom-project label rather than a parameter. initPath prints and
	 * drops checkDir errors, so the second checkDir call here is what lets a creation failure
	 * reach the caller, and the prefs are written only after both steps succeed.
	 */
	public static void makeDir(Context context, String projectName) throws Exception {
		String group = context.getString(R.string.label_smart_project_custom);
		ApplicationROBOTIS mApplicationROBOTIS = (ApplicationROBOTIS) context;        	

		if (projectName == null) {
			throw new Exception();
		}

		try {			
			initPath(context, projectName, group);
			checkDir(context, mApplicationROBOTIS);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_name", projectName).commit();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_group", group).commit();			
		} catch (Exception e) {
			throw e;
		}	
	}

	/**
	 * Unlike the other checks it uses mkdirs, so missing parent folders are created too.
	 */
	public static void checkDir(String path) throws Exception {
		File file = new File(path);
		if (!file.exists() && !file.mkdirs()) {
			throw new Exception();
		}
	}

	public static void checkProductDir() throws Exception {
		String[] DIR = { ApplicationROBOTIS.ROBOPLUS_DIR, ApplicationROBOTIS.SMART_DIR, ApplicationROBOTIS.PRODUCT_DIR };

		for (String s : DIR) {
			File file = new File(s);
			if (!file.exists() && !file.mkdir()) {
				throw new Exception();
			}
		}
	}

	/**
	 * Folders are created parent-first with mkdir; the first failure throws and leaves the folders
	 * already made in place.
	 */
	public static void checkDir(Context context, ApplicationROBOTIS mApplicationROBOTIS) throws Exception {
		String[] DIR = { ApplicationROBOTIS.ROBOPLUS_DIR, ApplicationROBOTIS.SMART_DIR, ApplicationROBOTIS.PRODUCT_DIR,
				ApplicationROBOTIS.TEMP_DIR, ApplicationROBOTIS.SYSTEM_DIR, ApplicationROBOTIS.CUSTOM_DIR,
				ApplicationROBOTIS.PROJECT_DIR, ApplicationROBOTIS.DB_DIR,
				mApplicationROBOTIS.IMAGE_DIR, mApplicationROBOTIS.IMAGE_BG_DIR,mApplicationROBOTIS.IMAGE_FG_DIR,
				mApplicationROBOTIS.AUDIO_DIR, mApplicationROBOTIS.VIDEO_DIR,
				mApplicationROBOTIS.CAPTURED_DIR, mApplicationROBOTIS.RECORDED_DIR, 
				mApplicationROBOTIS.TASK_DIR, mApplicationROBOTIS.MOTION_DIR
		};

		for (String s : DIR) {
			File file = new File(s);
			if (!file.exists() && !file.mkdir()) {
				throw new Exception();
			}			
		}		
	}
	
	/**
	 * The folder is resolved against the current PROJECT_TYPE_DIR. The prefs are cleared only when
	 * deletion finishes without throwing, so a missing project folder leaves them unchanged.
	 */
	public static void deleteDir(Context context, String projectName) throws Exception {
		ApplicationROBOTIS mApplicationROBOTIS = (ApplicationROBOTIS) context;

		try {
			File file = new File(ApplicationROBOTIS.PROJECT_TYPE_DIR + "/" + projectName);
			deleteRecursive(file);
		} catch (Exception e) {
			throw e;
		}        
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_name", null).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_group", null).commit();
	}

	/**
	 * Children go first because File.delete removes only empty directories. The boolean from
	 * delete() is not checked, and an entry that does not exist raises an Exception.
	 */
	public static void deleteRecursive(File file) throws Exception {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursive(child);
			}
		}          
		if (file.exists()) {
			file.delete();
		} else {
			throw new Exception();
		}
	}

	/**
	 * Unlike makeDir, the prefs are saved before the paths change, and any folder-creation error
	 * inside initPath is only printed.
	 */
	public static void changeDir(Context context, String projectName, String group) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_name", projectName).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_project_group", group).commit();

		initPath(context, projectName, group);
	}

	private static void initPath(Context context, String projectName, String group) {
		// With either argument null nothing changes, not even PROJECT_NAME.
		if (projectName == null || group == null) {
            return;
        }
        ApplicationROBOTIS mApplicationROBOTIS = (ApplicationROBOTIS) context;
		ApplicationROBOTIS.PROJECT_NAME = projectName;
		ApplicationROBOTIS.PRODUCT_NAME = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_product_name", null);
		// Without a stored product name, or with the literal "PRODUCT_NAME", PROJECT_NAME is
		// already updated but every directory path keeps its earlier value.
		if (ApplicationROBOTIS.PRODUCT_NAME==null || ApplicationROBOTIS.PRODUCT_NAME.equals("PRODUCT_NAME")) {
            return;
        }
		// The match ignores case, so any capitalisation of the example label selects SYSTEM_DIR;
		// every other group selects CUSTOM_DIR.
		if (context.getString(R.string.label_smart_project_example).equalsIgnoreCase(group)) {
            ApplicationROBOTIS.PROJECT_TYPE_DIR = ApplicationROBOTIS.SYSTEM_DIR;
        } else {
            ApplicationROBOTIS.PROJECT_TYPE_DIR = ApplicationROBOTIS.CUSTOM_DIR;
        }
		// For project "demo", PROJECT_DIR is PROJECT_TYPE_DIR + "/demo" and backgrounds live in
		// ".../demo/Image/Bg".
		ApplicationROBOTIS.PROJECT_DIR = ApplicationROBOTIS.PROJECT_TYPE_DIR + "/" + ApplicationROBOTIS.PROJECT_NAME;
		ApplicationROBOTIS.DB_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Db";
		mApplicationROBOTIS.IMAGE_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Image";
		mApplicationROBOTIS.IMAGE_BG_DIR = mApplicationROBOTIS.IMAGE_DIR +"/Bg";
		mApplicationROBOTIS.IMAGE_FG_DIR = mApplicationROBOTIS.IMAGE_DIR +"/Fg";
		mApplicationROBOTIS.AUDIO_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Audio";
		mApplicationROBOTIS.VIDEO_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Video";
		mApplicationROBOTIS.CAPTURED_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Captured";
		mApplicationROBOTIS.RECORDED_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Recorded";
		mApplicationROBOTIS.TASK_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Task";
		mApplicationROBOTIS.MOTION_DIR = ApplicationROBOTIS.PROJECT_DIR + "/Motion";

		try {
			// Errors are printed and dropped, so callers learn of a failure only through their own
			// checkDir call.
			checkDir(context, mApplicationROBOTIS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unused", "resource" })
	private static void copy(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			// Copies in 1024-byte chunks until read returns -1 at end of file; open, read or write
			// errors are printed, not rethrown, so the caller cannot tell a copy failed.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
