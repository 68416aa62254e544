/*
 * Splits a file into numbered chunk files under the app's private storage, and rejoins a directory
 * of such chunks into one file; it also turns progress counts into percentages and looks up MIME
 * types and extensions from a Uri. splitFile names the chunks "0", "1" and so on, which lets
 * mergeParts sort them by number. mergeParts deletes each chunk after copying it and then deletes
 * the chunk directory.
 */
package com.welrerio.warecommgr.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.welrerio.warecommgr.log.WearableLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileUtils {

    /**
     * Reads the file in pieces of chunkSize bytes and writes each piece to
     * files/partFiles/<fileName>/<index>, returning one PartInfo per piece; on IOException it logs
     * the error and returns the parts made so far. Example: a 2500-byte file with chunkSize 1000
     * gives parts "0", "1" and "2" of 1000, 1000 and 500 bytes.
     */
    public static ArrayList<PartInfo> splitFile(Context context, File file, String fileName, String tag, int chunkSize) {

        ArrayList<PartInfo> fileParts = new ArrayList<>();
        int counter = 0;
        String dirPath = context.getFilesDir() + "/partFiles/" + fileName;
        File dir = new File(dirPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        int bytesAmount = 0;
        int fileSize = (int) file.length();
        try {
            FileInputStream reader = new FileInputStream(file);
            while (fileSize > 0) {
                counter++;
                if (fileSize <= chunkSize) {
                    bytesAmount = fileSize;
                } else {
                    bytesAmount = chunkSize;
                }
                byte[] temp = new byte[bytesAmount];
                int read = reader.read(temp, 0, bytesAmount);
                // Subtracting the bytes actually read ends the loop once the whole length has been
                // consumed.
                fileSize -= read;

                // Part names start at zero, while partNumber (counter) starts at one.
                String partFileName = Integer.toString(counter - 1);
                File newFile = new File(dir, partFileName);
                FileOutputStream out = new FileOutputStream(newFile);
                out.write(temp);
                out.flush();
                out.close();

                PartInfo fileInfo = new PartInfo();
                fileInfo.dirPath = dirPath;
                fileInfo.file = newFile;
                fileInfo.fileName = fileName;
                fileInfo.partName = partFileName;
                fileInfo.tag = tag;
                fileInfo.partNumber = counter;
                fileParts.add(fileInfo);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileParts;
    }


    /**
     * Joins every file in dir, in numeric name order, into mergePath/name and returns that path,
     * or null on IOException; each file in dir must have an integer name, or the sort throws.
     */
    public static String mergeParts(File dir, String name, String mergePath) {
        File[] list = dir.listFiles();
        // Parts are named "0", "1", ..., so they are ordered by number ("10" after "9").
        Arrays.sort(list, java.util.Comparator.comparingInt((File f) -> Integer.parseInt(f.getName())));

        File dirPath = new File(mergePath);

        if (!dirPath.exists()) {
            dirPath.mkdirs();
        }

        File mergeFile = new File(dirPath, name);


        // Any existing file is removed first, because the stream below opens in append mode and
        // old content would otherwise come before the parts.
        if (mergeFile.exists()) {
            mergeFile.delete();
            mergeFile = new File(dirPath, name);
        }
        try {
            FileOutputStream mergingStream = new FileOutputStream(mergeFile, true);

            for (File file : list) {
                FileInputStream reader = new FileInputStream(file);
                byte[] part = new byte[(int) file.length()];
                reader.read(part, 0, (int) file.length());

                mergingStream.write(part);
                mergingStream.flush();

                reader.close();

                file.delete();
            }

            mergingStream.close();
            dir.delete();

            WearableLog.debug("FileSyncUtils", "Merging successful, file path = " + mergeFile.getPath());
            return mergeFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            WearableLog.debug("FileSyncUtils", "Merging failed..." + e.getMessage());
            return null;
        }
    }

    /**
     * Rounds currentVal/fullVal to a whole percent; for example, 3 of 8 is 37.5, which rounds to
     * 38. A fullVal of 0 gives infinity or NaN, which Math.round turns into Integer.MAX_VALUE or
     * 0.
     */
    public static int percentage(int currentVal, int fullVal) {
        return Math.round(((float) currentVal / (float) fullVal) * 100);
    }

    /**
     * content: Uris ask the ContentResolver; other Uris derive the type from their lowercased
     * extension, and the result is null when no type is known.
     */
    public static String getMimeType(Uri uri, Context context) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }

    public static String getFileExtension(Uri uri) {
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }
}
