/*
 * Reads files packed into one Android raw resource. loadHeader must run first: it stores the
 * Context and resource id in static fields and parses the header, a little-endian file count
 * followed by one fixed-size record per file giving folder, name, length and byte offset. Each
 * lookup scans those records in header order and takes the first match. It then reopens the
 * resource, skips to the offset and reads the bytes, which are decoded into a Bitmap, written to a
 * file, returned raw or, for a packed zip, unpacked into a folder. Calling loadHeader again
 * replaces the whole entry list.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResMgr {

    /**
     * One header record. offset counts from the start of the resource, since every reader opens a
     * fresh stream and skips that many bytes; length is the stored byte count.
     */
    static class ResEntry {
        public String folder;
        public String fileName;
        public int length;
        public int offset;

        /**
         * Header layout is a 32-byte folder, a 32-byte name, a 4-byte length and a 4-byte offset,
         * 72 bytes in all. The names are zero-padded UTF-8 and the padding is stripped. The read
         * counts are not checked, so a short stream leaves stale bytes in buffer.
         */
        public void read(InputStream fs) {
            try {
                byte[] buffer = new byte[128];
                fs.read(buffer, 0, 32);
                folder = new String(buffer, 0, 32, "UTF-8").replace("\0", "");
                fs.read(buffer, 0, 32);
                fileName = new String(buffer, 0, 32, "UTF-8").replace("\0", "");
                fs.read(buffer, 0, 4);
                length = bytes2Int(buffer, 0);
                fs.read(buffer, 0, 4);
                offset = bytes2Int(buffer, 0);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static Context context = null;
    private static int resId = 0;
    private static String TAG = "ResMgr";
    private static List<ResEntry> entries = new ArrayList<>();

    public static void loadHeader(Context context, int resId) {
        Log.d(TAG, "## loadHeader... ");
        ResMgr.context = context;
        ResMgr.resId = resId;
        // Cleared before parsing, so an IOException partway through leaves only the records read
        // so far.
        entries.clear();

        try {
            InputStream fs = context.getResources().openRawResource(resId);
            // Only the first 4 bytes are used, for the record count.
            byte[] buffer = new byte[12];
            fs.read(buffer, 0, 4);
            // Example: bytes 03 00 00 00 give fileCnt 3, so the header takes 4 + 3 × 72 = 220
            // bytes.
            int fileCnt = bytes2Int(buffer, 0);
            for (int i = 0; i < fileCnt; i++) {
                ResEntry entry = new ResEntry();
                entry.read(fs);
                entries.add(entry);
            }
            fs.close();

        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<String> listFiles(String folder) {
        List<String> fileList = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            // Folders must match exactly, case included; only names are returned, without the
            // folder.
            if (entry.folder.equals(folder)) {
                fileList.add(entry.fileName);
            }
        }
        return fileList;
    }

    public static String getPrefixName(String fileName) {
        try {
            String name = fileName;
            int pos = name.indexOf('_');
            // Example: "abc_1.png" gives "abc", "_x.png" gives an empty string and "abc.png" gives
            // null.
            if (pos == -1) return null;
            name = name.substring(0, pos);
            return name;
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A prefix is the name up to the first '_'. Names without '_' add nothing, and names whose
     * prefix is already in the list are skipped, so each prefix appears once. For example,
     * "abc_1.png" and "abc_2.png" add only "abc".
     */
    public static void getFilePrefixes(String folder, List<String> list) {
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            if (entry.folder.equals(folder)) {
                boolean clseExist = false;
                for (int j = 0; j < list.size(); j++) {
                    String close = list.get(j);
                    // The whole prefix must match, so an existing "ab" does not hide "abc".
                    if (close.equals(getPrefixName(entry.fileName))) {
                        clseExist = true;
                        break;
                    }
                }

                if (!clseExist) {
                    String close = getPrefixName(entry.fileName);
                    if (close != null)
                        list.add(close);

                }
            }
        }
    }

    public static void getListFiles(String folder, List<String> list) {
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            // Appends to the caller's list without clearing it, so repeated calls add the same
            // names again.
            if (entry.folder.equals(folder)) {
                list.add(entry.fileName);
            }
        }
    }

    public static int getFilesCnt(String folder) {
        int fileCnt = 0;
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            if (entry.folder.equals(folder)) {
                fileCnt ++;
            }
        }
        return fileCnt;
    }

    public static void getFolderFiles(String folder, List<String> list) {
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            if (entry.folder.equals(folder)) {
                // Builds the "folder/name" form that getBitmapPath(String, int),
                // getDataPath(String), writeToFile and unZipFiles match against.
                String filePath = folder + "/" + entry.fileName;
                list.add(filePath);
            }
        }
    }

    public static void getFolderFiles(String folder, String prefix, List<String> list) {
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            // Uses startsWith, so prefix "ab" also matches "abc_1.png", and an empty prefix
            // matches every file in the folder.
            if (entry.folder.equals(folder) && entry.fileName.startsWith(prefix)) {
                String filePath = folder + "/" + entry.fileName;
                list.add(filePath);
            }
        }
    }

    public static Bitmap getBitmapFile(String fileName) {
        ResEntry foundEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            // Only the name is compared, so when two folders hold the same name the record earlier
            // in the header wins.
            if (entry.fileName.equals(fileName)) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null) return null;
        return getBitmap(foundEntry.offset, foundEntry.length, null);
    }

    public static Bitmap getBitmapPath(String folder, String fileName) {
        ResEntry foundEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            if (entry.folder.equals(folder) && entry.fileName.equals(fileName)) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null) return null;
        return getBitmap(foundEntry.offset, foundEntry.length, null);
    }

    public static Bitmap getBitmapPath(String filePath, int scale) {
        ResEntry foundEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            // The path is rebuilt for every record on each call; a filePath with a trailing or
            // doubled '/' never matches.
            String path = entry.folder + "/" + entry.fileName;
            if (filePath.equals(path)) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 decodes at half width and height, a quarter of the pixels; inMutable lets
        // callers draw on the result.
        options.inSampleSize = scale;
        options.inMutable = true;
        return getBitmap(foundEntry.offset, foundEntry.length, options);
    }

    public static Bitmap getBitmapPathEx(String filePath, int scale) {
        // Splits at the last '/', so "a/b/c.png" searches folder "a/b" for "c.png"; a path without
        // '/' returns null.
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) return null;

        ResEntry foundEntry = null;
        String folder = filePath.substring(0, pos);
        String fileName = filePath.substring(pos + 1);
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            if (entry.folder.equals(folder) && fileName.equals(entry.fileName)) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inMutable = true;
        return getBitmap(foundEntry.offset, foundEntry.length, options);
    }

    private static Bitmap getBitmap(int offset, int length, BitmapFactory.Options options) {
        Bitmap bmp = null;
        try {
            InputStream fileStream = context.getResources().openRawResource(resId);
            // A fresh stream on every call, so no read depends on where an earlier one stopped.
            fileStream.skip(offset);
            byte[] bytes = new byte[length];
            fileStream.read(bytes, 0, length);
            fileStream.close();

            // decodeByteArray returns null for bytes it cannot decode, so a null result can mean
            // bad data as well as a caught error.
            if (options == null)
                bmp = BitmapFactory.decodeByteArray(bytes, 0, length);
            else
                bmp = BitmapFactory.decodeByteArray(bytes, 0, length, options);

            System.gc();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /* source zip file */
    public static int unZipFiles(String srcFilePath, String targetFolder) {
        // Overwrites existing files and keeps the names stored in the zip.
        return unZipFiles(srcFilePath, targetFolder, true, false);
    }

    public static int unZipFiles(String zipFilePath, String targetFolder, boolean overWrite, boolean md5FileName) {
        Log.d(TAG, "## unZipFiles " + zipFilePath);
        int fileCnt = 0;
        try {
            ResEntry foundEntry = null;
            for (int i = 0; i < entries.size(); i++) {
                ResEntry entry = entries.get(i);
                String filePath = entry.folder + "/" + entry.fileName;
                if (zipFilePath.equals(filePath)) {
                    foundEntry = entry;
                    break;
                }
            }

            if (foundEntry == null) return -1;

            InputStream fileStream = context.getResources().openRawResource(resId);
            // The zip is read from the entry's offset onward; ZipInputStream stops at the first
            // record that is not a local entry header, so length is not used here.
            fileStream.skip(foundEntry.offset);

            byte[] buffer = new byte[1024];
            String fileName;
            String saveName;
            ZipInputStream zis = new ZipInputStream(fileStream);
            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                fileName = ze.getName();
                saveName = fileName;
                // With md5FileName set, each file is saved under the string AppUtil.getMD5String
                // returns for its entry name.
                if (md5FileName)
                    saveName = AppUtil.getMD5String(saveName);
                Log.d(TAG, " Zip entry file: " + fileName + ". Save name: " + saveName);

                // Counted before the overwrite check, so a kept existing file still adds one to
                // the result.
                fileCnt ++;
                // Entry names may contain '/', and FileOutputStream creates no folders, so a
                // missing subfolder throws and the call returns -1 after writing the files before
                // it.
                String targetPath = targetFolder + "/" + saveName;
                File targetFile = new File(targetPath);
                if (!targetFile.exists() || overWrite) {
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    int len;
                    // read returns -1 at the end of the current zip entry, not of the whole
                    // stream, so this copies one file.
                    while ((len = zis.read(buffer, 0, buffer.length)) > -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.close();
            fileStream.close();
            Log.d(TAG, "## unZipFiles Done! numFiles = " + fileCnt);
            return fileCnt;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception means the extraction is broken, as a missing entry does.
        return -1;
    }

    public static boolean writeToFileOne(String filePath, String targetPath) {
        try {
            ResEntry foundEntry = null;
            for (int i = 0; i < entries.size(); i++) {
                ResEntry entry = entries.get(i);
                String fullPath = entry.folder + "/" + entry.fileName;
                if (filePath.equals(fullPath)) {
                    foundEntry = entry;
                    break;
                }
            }

            if (foundEntry == null) return false;
            // Holds the whole entry in memory at once; writeToFile copies the same bytes in
            // 4096-byte blocks.
            byte[] data = getBytes(foundEntry.offset, foundEntry.length);
            FileOutputStream fos = new FileOutputStream(new File(targetPath));
            fos.write(data, 0, foundEntry.length);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Only a missing entry and an exception give false.
        return true;
    }

    public static boolean writeToFile(String filePath, String targetPath) {
        try {
            ResEntry foundEntry = null;
            for (int i = 0; i < entries.size(); i++) {
                ResEntry entry = entries.get(i);
                String fullPath = entry.folder + "/" + entry.fileName;
                if (filePath.equals(fullPath)) {
                    foundEntry = entry;
                    break;
                }
            }

            if (foundEntry == null) return false;
            final int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            FileOutputStream fos = new FileOutputStream(new File(targetPath));
            InputStream fileStream = context.getResources().openRawResource(resId);
            fileStream.skip(foundEntry.offset);

            int pos = 0;
            int readCnt = 0;
            int blockSize = 0;
            // Example: length 10000 reads blocks of 4096, 4096 and 1808; pos moves by the count
            // read returns, so a short read just takes another turn.
            while (pos < foundEntry.length) {
                readCnt = foundEntry.length - pos;
                if (readCnt > bufferSize) readCnt = bufferSize;

                blockSize = fileStream.read(buffer, 0, readCnt);
                fos.write(buffer, 0, blockSize);

                pos += blockSize;
            }

            fos.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static byte[] getDataPath(String folder, String fileName) {
        // Returns null when no record matches or when the read fails.
        ResEntry foundEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            if (entry.folder.equals(folder) && entry.fileName.equals(fileName)) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null) return null;
        return getBytes(foundEntry.offset, foundEntry.length);
    }

    public static byte[] getDataPath(String filePath) {
        ResEntry foundEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResEntry entry = entries.get(i);
            String path = entry.folder + "/" + entry.fileName;
            if (filePath.equals(path)) {
                foundEntry = entry;
                break;
            }
        }

        if (foundEntry == null) return null;
        return getBytes(foundEntry.offset, foundEntry.length);
    }

    private static byte[] getBytes(int offset, int length) {
        byte[] bytes = null;
        try {
            InputStream fileStream = context.getResources().openRawResource(resId);
            fileStream.skip(offset);
            // A negative length throws NegativeArraySizeException, which the IOException handler
            // does not catch.
            bytes = new byte[length];
            fileStream.read(bytes, 0, length);
            fileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    public static int bytes2Int(byte[] b, int pos) {
        // Little-endian, with b[pos] as the low byte: 00 01 00 00 gives 256, and a top byte of
        // 0x80 or more gives a negative int.
        return (b[pos] & 0xff) + ((b[pos + 1] & 0xff) << 8) + ((b[pos + 2] & 0xff) << 16) + ((b[pos + 3] & 0xff) << 24);
    }
}
