/*
 * Plain holder for a file together with its name, checksum, MIME type, extension and path.
 */
package com.welrerio.warecommgr.files;

import java.io.File;

public class FileInfo {
    public File file;

    public String fileName;

    public String checksum;

    public String mimeType;

    public String extension;

    public String filePath;
}
