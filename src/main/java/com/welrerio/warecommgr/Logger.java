/*
 * Writes log lines to timestamped files in a folder on external storage, through a singleton that
 * owns a handler thread. log() first makes sure the folder holds a file, calling initLogDirectory
 * if not, and then posts a LogWriteTask that asks getLogFile for its target. initLogDirectory
 * creates a new log_<millis>.txt file, records it in sCurrentLogFile and trims the folder to the
 * five files with the greatest names.
 */
package com.welrerio.warecommgr;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class Logger {

    /** Chronological files are stored here. */
    private static final String sLogDirectory = Environment.getExternalStorageDirectory() + "/welrerio_log";
    /**
     * Created eagerly, which starts the logging thread as soon as the class loads.
     */
    private static Logger sInstance = new Logger();
    private Handler mHandler;
    /**
     * Shared with LogWriteTask to format each line's timestamp.
     */
    static SimpleDateFormat sDateFormat = new SimpleDateFormat("dd-MMM HH:mm:ss");

    /**
     * Set by createLogFile; while it is null, getLogFile picks the file with the greatest name in
     * the folder.
     */
    public static File sCurrentLogFile = null;

    private Logger(){
        HandlerThread thread = new HandlerThread("Logger");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public synchronized static void initLogDirectory() {
        File logFolder = new File(sLogDirectory);
        if (!logFolder.exists()) {
            logFolder.mkdir();
        }

        createLogFile(logFolder);
        //Delete oldest
        trimOldLogs(logFolder);
    }

    public static Logger getInstance() {
        return sInstance;
    }

    static File getLogFile() {
        if (sCurrentLogFile != null) {
            return sCurrentLogFile;
        }

        File logFolder = new File(sLogDirectory);
        File[] files = logFolder.listFiles();
        String[] name = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            name[i] = files[i].getName();
        }
        // Names sort by their millisecond stamp as long as the stamps have the same digit count,
        // so the last name is the newest file.
        Arrays.sort(name);
        return new File(sLogDirectory, name[name.length - 1]);
    }

    private static void trimOldLogs(File logFolder) {
        try {
            File[] filesList = logFolder.listFiles();
            for (File f : filesList) {
                Log.d("CommLog", "+ " + f.getName());
            }
            // Five or fewer files are kept; with 8 files, for example, deep is 3 and the three
            // smallest (oldest) names are deleted.
            if (filesList.length <= 5) {
                return;
            }

            // Set the name to sort on the given array.
            String[] name = new String[filesList.length];
            for (int i = 0; i < filesList.length; i++) {
                name[i] = filesList[i].getName();
            }
            Arrays.sort(name); // Sort the array name.
            int deep = name.length - 5;
            Log.d("CommLog", "\n");
            File zipFile = null;
            for (int i = 0; i < deep; i++) {
                zipFile = new File(sLogDirectory, name[i]);
                Log.d("CommLog", "- " + zipFile.getName());
                boolean success = zipFile.delete();
                Log.d("CommLog", "- " + success);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void log(String tag, String message){

        File logFolder = new File(sLogDirectory);
        File[] files = logFolder.listFiles();

        // An empty folder, or a null listing when the folder is missing, triggers initialization
        // before the write is posted.
        if (files == null || files.length == 0) {
            initLogDirectory();
        }
        LogWriteTask task = new LogWriteTask(this, tag, message);
        mHandler.post(task);
    }

    private static void createLogFile(File logFolder) {
        try {
            long timeMillis = System.currentTimeMillis();
            // createNewFile leaves an existing file untouched, and the field is set in either
            // case.
            File currentLog = new File(logFolder, "log_" + timeMillis + ".txt");
            currentLog.setWritable(true);
            sCurrentLogFile = currentLog;
            sCurrentLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
