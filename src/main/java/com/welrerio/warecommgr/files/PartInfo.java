/*
 * Describes one chunk written by splitFile: its file, directory, source name, tag and position.
 */
package com.welrerio.warecommgr.files;

import java.io.File;

public class PartInfo {
    public File file;

    public String tag;

    public String fileName;

    public String partName;

    public int partNumber;

    public String dirPath;

    public int count;
}
