/*
 * Builds the public Downloads path once at class load, plus a WelrerioWare subfolder path ending
 * in a slash.
 */
package com.welrerio.warecommgr.files;

import android.os.Environment;

public class PathConstants {
    public static final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    public static final String welrerioWareDir = downloadDir + "/WelrerioWare/";
}
