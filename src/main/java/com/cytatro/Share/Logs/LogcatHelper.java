/*
 * Captures this app's log lines tagged FINDBUG into dated files on external storage. One lazily
 * created instance prepares the log directory, either pruning old files or emptying it depending
 * on availableSpace. start launches a LogThread that runs logcat filtered to that tag, keeps lines
 * containing this process id and prefixes each with a timestamp. stop ends the thread by clearing
 * its running flag and killing the logcat process. File names begin with an eight-digit date, so
 * delFile can compare them numerically to a cutoff.
 */
package com.cytatro.Share.Logs;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 应用中调用getInstance(this).start()即可保存当前应用中FINDBUG标签的调试日志。
 *
 */
public class LogcatHelper {
    private static LogcatHelper instance;

    private static SimpleDateFormat myLogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

    private LogThread mLogThread;
    private String mylogfilename = ".log";
    /**
     * Retention window. The delete cutoff is today minus this many days, plus order.
     */
    private int SDCARD_LOG_FILE_SAVE_DAYS = 3;
    private int order = 0;
    private int mPId;
    private String pathLogcat;

    private LogcatHelper(Context context) {
        mLogThread = null;
        init(context);
        mPId = android.os.Process.myPid();
    }

    public void init(Context context) {
        pathLogcat = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.google.findbug802.Log";
        File file = new File(pathLogcat);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            // When availableSpace returns true, only files dated at or before the cutoff are
            // removed. Otherwise every plain file directly in the directory is deleted.
            if (availableSpace()) {
                delFile(order);
            } else {
                deleteDirectory(pathLogcat);
            }
        }
    }

    /**
     * Measures the root partition from Environment.getRootDirectory, not external storage. It
     * returns true when that partition's free kilobytes are below its total kilobytes.
     */
    private boolean availableSpace() {
        String sysPath = Environment.getRootDirectory().getPath();
        StatFs statFs = new StatFs(sysPath);
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        long totalSize = blockCount * blockSize / 1024;
        long availableBlocks = statFs.getAvailableBlocks();
        long freeSize = availableBlocks * blockSize / 1024;
        return freeSize < totalSize;
    }

    public static LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper(context);
        }
        return instance;
    }

    public void start() {
        if (mLogThread == null) {
            mLogThread = new LogThread(String.valueOf(mPId), pathLogcat);
        }
        // A Thread can be started only once. After stop clears mLogThread, a new LogThread is
        // built, but calling start twice without stop throws IllegalThreadStateException.
        mLogThread.start();
    }

    public void stop() {
        if (mLogThread != null) {
            mLogThread.stopLogs();
            mLogThread = null;
        }
    }

    private class LogThread extends Thread {
        private String mPID;
        private volatile Process logcatProc;
        private BufferedReader mReader = null;
        private volatile boolean mRunning = true;
        String cmds = null;
        private FileOutputStream out = null;

        public LogThread(String pid, String dir_path) {  //save the logcat into sdcard
            mPID = pid;
            try {
                // If the file cannot be opened, out stays null, and run still reads logcat but
                // writes nothing.
                out = new FileOutputStream(new File(dir_path, MyDate.getFileName() + mylogfilename));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The -s option silences every tag except FINDBUG.
            cmds = "logcat -s " + "FINDBUG";
        }

        public void stopLogs() {
            mRunning = false;
            // Copied locally because run's finally may set logcatProc to null at the same time.
            // Destroying the process closes its output, so a blocked readLine returns and the loop
            // ends.
            Process proc = logcatProc;
            if (proc != null) {
                proc.destroy();
            }
            this.interrupt();
        }

        @Override
        public void run() {
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line = null;
                while (mRunning && (line = mReader.readLine()) != null) {
                    if (!availableSpace()) {
                        delFile(order);
                    }
                    // Checked again after pruning, so a stop that arrives meanwhile exits before
                    // anything more is written.
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Keeps any line whose text contains the pid digits anywhere, not only in its
                    // pid field.
                    if (out != null && line.contains(mPID)) {
                        out.write((MyDate.getDateEN() + "  " + line + "\n").getBytes());
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on both normal end and IOException, releasing the process, reader and file,
                // so each LogThread serves a single run.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        }
    }

    public void delFile(int order) {
        try {
            // With 3 save days and order 0, the cutoff is three days before today. Its text starts
            // with yyyyMMdd, and parsed as an int those digits keep date order, so any file whose
            // prefix is that day or earlier gets deleted.
            String needDelFiel = logfile.format(getDateBefore(order));
            int needDelFielint = Integer.parseInt(needDelFiel.substring(0, 8));
            File file = new File(pathLogcat);
            if (file.exists() || file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        String name = "" + files[i];
                        name = name.substring(name.lastIndexOf("/") + 1, name.length());
                        // A name not starting with eight digits throws NumberFormatException,
                        // which the outer catch absorbs, ending the scan. A missing directory
                        // makes listFiles return null, with the same result.
                        int namenum = Integer.parseInt(name.substring(0, 8));
                        if (namenum <= needDelFielint) {
                            files[i].delete();
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Date getDateBefore(int order) {
        Date d = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(d);
        // Calendar is lenient, so a day below 1 rolls into the previous month. On the 2nd, 2 − 3 +
        // 0 = −1 becomes the day before the previous month's last day.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - SDCARD_LOG_FILE_SAVE_DAYS + order);
        order++;
        return now.getTime();
    }

    public static class MyDate{
        /**
         * The name starts with yyyyMMdd, which delFile relies on when it parses the first eight
         * characters.
         */
        public static String getFileName() {
            Date date = new Date(System.currentTimeMillis());
            return LogcatHelper.logfile.format(date);
        }

        public static String getDateEN() {
            Date date = new Date(System.currentTimeMillis());
            return myLogSdf.format(date);
        }
    }

    /**
     * Deletes only plain files directly inside sPath, then the directory itself. File.delete on a
     * directory succeeds only when the directory is empty.
     */
    public void deleteDirectory(String sPath) {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        if (dirFile.exists() || dirFile.isDirectory()) {
            //删除文件夹下的所有文件
            File[] files = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                //删除子文件
                if (files[i].isFile()) {
                    files[i].delete();
                }
            }
        }

        //删除当前目录
        dirFile.delete();
    }

}
