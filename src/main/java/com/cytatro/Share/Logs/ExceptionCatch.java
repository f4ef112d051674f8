/*
 * Keeps one eagerly created instance that turns a throwable into text and saves it as a .txt file,
 * named by the current time, under the FilePaths.EXCEPTION directory.
 */
package com.cytatro.Share.Logs;

import com.cytatro.Been.StaticValue.FilePaths;
import com.cytatro.Share.Utils.CommonUtils;
import com.cytatro.Share.Utils.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionCatch {
    private ExceptionCatch(){

    }

    private static final ExceptionCatch ourInstance = new ExceptionCatch();

    public static ExceptionCatch getInstance() {
        return ourInstance;
    }

    /**
     * Prints e's stack trace, then each cause's trace in turn, into one string. It then writes a
     * time line and that text to a file named from the current time via CommonUtils.timeLong2Str.
     */
    public void saveException(Throwable e){
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        Throwable cause = e.getCause();
        while(cause != null){
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();

        String result = writer.toString();

        String fileName = FilePaths.EXCEPTION + "/" + CommonUtils.timeLong2Str(System.currentTimeMillis(), "-") + ".txt";
        FileUtils.writeStrToFile(fileName, CommonUtils.timeLong2Str(System.currentTimeMillis(), "-", ":"));
        FileUtils.writeStrToFile(fileName, result);
    }


}
