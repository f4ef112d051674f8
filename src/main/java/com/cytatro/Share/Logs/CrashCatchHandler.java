package com.cytatro.Share.Logs;

import android.content.Context;

import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception's trace to a file under FilePaths.CRUSH, then hands it on to the
 * handler that was there before.
 */
public class CrashCatchHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashCatchHandler instance = new CrashCatchHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashCatchHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() == this)
            return;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        long now = System.currentTimeMillis();
        FileUtils.writeStrToFile(FilePaths.CRUSH + "/" + CommonUtils.timeLong2Str(now, "-") + ".txt",
                CommonUtils.timeLong2Str(now, "-", ":") + "\r\n" + writer);
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, e);
    }
}
