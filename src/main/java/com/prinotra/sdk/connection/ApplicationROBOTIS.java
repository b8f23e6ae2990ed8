/*
 * Holds the process-wide state of the Android application for a robot connection: directory paths
 * under external storage, preference keys, model and label file names, and the shared Connection
 * and UartService references. Callers assign mServiceConnection before bindService, and
 * mConnection and mUartService before initService, which hands the service to the connection. The
 * static helpers choose a language suffix by checking which localized files exist under SYSTEM_DIR
 * or DB_DIR. copyCustomFile uses that suffix to create Smart.db and Smart.gst from their language
 * variants.
 */
package com.prinotra.sdk.connection;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.prinotra.smart.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ApplicationROBOTIS extends Application {

    public final static float DEFAULT_WIDTH = 1080;
    public final static float DEFAULT_HEIGHT = 2009;
    public static final String DB_NAME = "Smart.db";
    public static final String GST_NAME = "Smart.gst";
    public static final String PREF_PRODUCT_NAME = "pref_product_name";
    public static final String PREF_PRODUCT_VERSION = "pref_product_version_";
    public static final String PREF_DISPLAY_NOTICE = "pref_display_notice";
    public static final String PREF_NOTICE_VERSION = "pref_notice_version";

    public static final String TRAINING_SET = "Smart";
    /**
     * Derived from TRAINING_SET, so TF_OD_MODEL below is "Smart_OD.pb" and TF_OC_LABEL is
     * "Smart_OC.txt".
     */
    public static final String TF_OD = TRAINING_SET + "_OD";
    public static final String TF_OC = TRAINING_SET + "_OC";
    public static final String TF_OD_MODEL = TRAINING_SET + "_OD.pb";
    public static final String TF_OD_LABEL = TRAINING_SET + "_OD.txt";

    public static final String TF_OC_MODEL = TRAINING_SET + "_OC.pb";
    public static final String TF_OC_LABEL = TRAINING_SET + "_OC.txt";

    public static final String HIDDEN_TAG = "_hidden";
    /**
     * PRODUCT_NAME and PROJECT_NAME can be reassigned, but the directory strings below are
     * concatenated once when the class is initialized, so a later assignment does not rebuild
     * them.
     */
    public static String PRODUCT_NAME = "PRODUCT_NAME";
    public static String PROJECT_NAME = null;
    public static final String PREF_VERSION = "pref_version";

    public static final String PREF_PROJECT_LEVEL = "pref_project_level";
    public static final String PREF_ADMIN_LEVEL = "pref_admin_level";
    public static final String PREF_SHOW_PROJECT_EXAMPLE = "pref_show_project_example";
    public static final String PREF_SHOW_PROJECT_CUSTOM = "pref_show_project_custom";
    public static final String PREF_PROJECT_GROUP = "pref_project_group";
    public static final String PREF_PROJECT_NAME = "pref_project_name";
    public static final String PREF_PREV_APP_VERSION = "pref_prev_app_version";
    public static final String PREF_DPI = "pref_dpi";
    public static final int PREF_DPI_DEFAULT_VALUE = 320;

    /**
     * Resolved once at class load, and every directory constant below starts from it. For example,
     * PRODUCT_DIR is SD_CARD + "/RoboPlus/PRODUCT_NAME" unless it is reassigned.
     */
    public static String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String ROBOPLUS_DIR = SD_CARD + "/RoboPlus";
    public static final String SMART_DIR = ROBOPLUS_DIR;
    public static String PRODUCT_DIR = SMART_DIR + "/" + PRODUCT_NAME;
    public static String PROJECT_TYPE_DIR = null;
    /**
     * Built from PRODUCT_NAME and the two fields initialized to null. Java string concatenation
     * turns those nulls into text, so at load this holds "PRODUCT_NAME/null/null", and DB_DIR
     * becomes that plus "/Db".
     */
    public static String PROJECT_DIR = PRODUCT_NAME + "/" + PROJECT_TYPE_DIR + "/" + PROJECT_NAME;
    public static String DB_DIR = PROJECT_DIR + "/Db";
    public static String TEMP_DIR = PRODUCT_DIR + "/Temp";
    public static String CUSTOM_DIR = PRODUCT_DIR + "/Custom";
    public static String SYSTEM_DIR = PRODUCT_DIR + "/System";

    /**
     * Instance fields copy the static PROJECT_DIR when the application object is constructed. A
     * later change to PROJECT_DIR does not reach them.
     */
    public String IMAGE_DIR = PROJECT_DIR + "/Image";
    public String IMAGE_BG_DIR = IMAGE_DIR + "/Bg";
    public String IMAGE_FG_DIR = IMAGE_DIR + "/Fg";

    public String AUDIO_DIR = PROJECT_DIR + "/Audio";
    public String VIDEO_DIR = PROJECT_DIR + "/Video";
    public String CAPTURED_DIR = PROJECT_DIR + "/Captured";
    public String RECORDED_DIR = PROJECT_DIR + "/Recorded";

    public String TASK_DIR = PROJECT_DIR + "/Task";
    public String MOTION_DIR = PROJECT_DIR + "/Motion";
    public static final String[] SUPPORT_HEART_BEAT_PRODUCT = {"PR2"};
    public Connection mConnection;

    public ServiceConnection mServiceConnection;
    public UartService mUartService;
    /**
     * In the code shown, only onTerminate writes this flag, setting it to false.
     */
    public boolean mConnected = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initService() {
        // Both references must be set first. If either is null, the call does nothing.
        if (mConnection != null) {
            if (mUartService != null) {
                // set uart service
                mConnection.setUartService(mUartService);
            }
        }
    }

    public void bindService() {
        try {
            // With no connection callback assigned, nothing is bound. Callers must set
            // mServiceConnection before this call.
            if (mServiceConnection != null) {
                Intent intent = new Intent(getApplicationContext(), UartService.class);
                // Restricting the intent to this package makes the bind resolve only to this app's
                // UartService.
                intent.setPackage(getPackageName());
                // BIND_AUTO_CREATE starts the service if it is not running. Results arrive through
                // the callbacks of mServiceConnection.
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void unbindService() {
        if (mServiceConnection != null) {
            try {
                // Android throws if this connection is not currently bound. The catch prints that
                // exception so a repeated unbind does not crash.
                unbindService(mServiceConnection);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void onTerminate() {
        super.onTerminate();
        if (mConnection != null) {
            try {
                // Any failure while closing is ignored. The finally block still drops the
                // reference and clears mConnected.
                mConnection.close();
            } catch(Exception e) {
            } finally {
                mConnection = null;
                mConnected = false;
            }
        }
    }

    public static String getLanguageByExampleFile(Context context) {
        String lang = null;
        // From API 24 the first entry of the locale list is used. Older versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang = context.getResources().getConfiguration().locale.getLanguage();
        }

        // Fallback order is device language, then English, then Korean. For a French device with
        // only examples.txt-en present, "fr" is not found and "en" is returned. If neither file
        // exists, "ko" is returned without checking that its file exists.
        if (new File(ApplicationROBOTIS.SYSTEM_DIR + "/" + "examples.txt-" + lang).exists()) {
            return lang;
        } else {
            if (new File(ApplicationROBOTIS.SYSTEM_DIR + "/" + "examples.txt-en").exists()) {
                return "en";
            } else {
                return "ko";
            }
        }
    }

    public static String getLanguageByDbFile(Context context) {
        String lang = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang = context.getResources().getConfiguration().locale.getLanguage();
        }

        // Same fallback as the example lookup, but it checks Smart.db-<lang> in DB_DIR. The result
        // depends on DB_DIR as currently assigned.
        if (new File(DB_DIR + "/" + DB_NAME + "-" + lang).exists()) {
            return lang;
        } else {
            if (new File(DB_DIR + "/" + DB_NAME + "-en").exists()) {
                return "en";
            } else {
                return "ko";
            }
        }
    }

    public static String getLanguageByGstFile(Context context) {
        String lang = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang = context.getResources().getConfiguration().locale.getLanguage();
        }

        // Same fallback again, checking Smart.gst-<lang> in DB_DIR.
        if (new File(DB_DIR + "/" + GST_NAME + "-" + lang).exists()) {
            return lang;
        } else {
            if (new File(DB_DIR + "/" + GST_NAME + "-en").exists()) {
                return "en";
            } else {
                return "ko";
            }
        }
    }

    public static boolean isUserProject(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String group = pref.getString(PREF_PROJECT_GROUP, null);
        // A group that was never stored is null, and equalsIgnoreCase(null) is false, so a missing
        // preference counts as not a user project.
        if(context.getString(R.string.label_smart_project_custom).equalsIgnoreCase(group)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the language variant, such as "Smart.db-en", to the plain file name only when the
     * plain file is absent. An existing file is never overwritten. If no variant exists, the
     * exception is printed and nothing is created; a database copy cut short is deleted, so a
     * later call copies it again.
     */
    public static void copyCustomFile(Context context) {
        // The language is chosen only when the plain Smart.db is absent. An unreadable source or
        // output path throws FileNotFoundException, which is only printed.
        if (!new File(DB_DIR + "/" + DB_NAME).exists()) {
            String lang = ApplicationROBOTIS.getLanguageByDbFile(context);
            try {
                FileInputStream fis = new FileInputStream(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.DB_NAME + "-" + lang);
                FileOutputStream fos = new FileOutputStream(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.DB_NAME);
                byte[] readData = new byte[1024];
                int i_len = 0;
                // FileInputStream.read returns -1 at end of stream, which ends the loop. Each pass
                // writes only the i_len bytes actually read into the 1024-byte buffer.
                while((i_len = fis.read(readData)) > 0) {
                    fos.write(readData, 0, i_len);
                }
                fis.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Deleting the partial output means the existence check above fails on the next
                // call, so the copy is retried.
                new File(DB_DIR + "/" + DB_NAME).delete();
                e.printStackTrace();
            }
        }

        // Runs whatever the database copy did, with the same steps for Smart.gst, using the
        // language from getLanguageByGstFile.
        if (!new File(DB_DIR + "/" + GST_NAME).exists()) {
            String lang = ApplicationROBOTIS.getLanguageByGstFile(context);
            try {
                FileInputStream fis = new FileInputStream(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.GST_NAME + "-" + lang);
                FileOutputStream fos = new FileOutputStream(ApplicationROBOTIS.DB_DIR + "/" + ApplicationROBOTIS.GST_NAME);
                byte[] readData = new byte[1024];
                int i_len = 0;
                while((i_len = fis.read(readData)) > 0) {
                    fos.write(readData, 0, i_len);
                }
                fis.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
