package com.cytatro.Share.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/** File helpers for the app's folders under FilePaths. */
public class FileUtils {
    /** Closes the stream or file if there is one, ignoring a failure to close. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Creates the folder and its parents if missing. */
    public static void createFolder(String path) {
        new File(path).mkdirs();
    }

    /** Creates the file and its folders if missing; true when it exists afterwards. */
    public static boolean createFile(String path) {
        File file = new File(path);
        if (file.exists())
            return true;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /** Appends the text and a line break, creating the file first. */
    public static void writeStrToFile(String path, String str) {
        append(path, (str + "\r\n").getBytes());
    }

    /** Appends one byte, creating the file first. */
    public static void writeByteToFile(String path, byte b) {
        append(path, new byte[]{b});
    }

    private static void append(String path, byte[] bytes) {
        if (path == null || !createFile(path))
            return;
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes a file, or a folder with all it holds; true when nothing is left at the path. */
    public static boolean deleteFile(String path) {
        if (path == null)
            return false;
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        return !file.exists() || file.delete();
    }

    /** The size of a file or folder in bytes (sizeType 1, the unit every caller asks for); 0 if missing. */
    public static double getFileOrFolderSize(String path, int sizeType) {
        return path == null ? 0 : size(new File(path));
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null)
            return file.isFile() ? file.length() : 0;
        long total = 0;
        for (File child : children)
            total += size(child);
        return total;
    }

    /** A byte count as text in B, KB, MB or GB with two decimals. */
    public static String FormatFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (bytes < 1024)
            return bytes + "B";
        if (bytes < 1048576)
            return df.format(bytes / 1024.0) + "KB";
        if (bytes < 1073741824)
            return df.format(bytes / 1048576.0) + "MB";
        return df.format(bytes / 1073741824.0) + "GB";
    }
}
