/*
 * Appends one line made of the date, tag and message to the current log file. Logger posts each
 * task to its single handler thread, so lines are written one after another in posting order.
 */
package com.welrerio.warecommgr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class LogWriteTask implements Runnable {

    final Logger mLogger;
    final String mTag;
    final String mMessage;

    LogWriteTask(Logger logger, String tag, String message){
        mLogger = logger;
        mTag = tag;
        mMessage = message;
    }

    @Override
    public void run() {
        try {
            String log = Logger.sDateFormat.format(System.currentTimeMillis()) + " :" + mTag + " : " + mMessage;
            File logFile = Logger.getLogFile();
            // The file is opened in append mode and closed again for each line; on an IOException
            // the trace is printed and the line is not written.
            BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
            bw.append(log);
            bw.newLine();
            bw.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
