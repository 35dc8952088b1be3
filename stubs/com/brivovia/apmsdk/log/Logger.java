package com.brivovia.apmsdk.log;

import android.util.Log;

import com.brivovia.apmsdk.common.CommonVars;
import com.brivovia.apmsdk.common.security.StreamUtil;
import com.brivovia.apmsdk.log.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/** Stand-in for the payment SDK's Logger: the SDK's log file. */
public class Logger {
    private static PrintWriter out;

    /** Opens the log file in the folder under the files dir of CommonVars.context, closing one opened before. */
    public static synchronized void init(String folder) {
        File dir = new File(CommonVars.context.getFilesDir(), folder);
        dir.mkdirs();
        StreamUtil.close(out);
        try {
            out = new PrintWriter(new FileWriter(new File(dir, "sdk.log"), true), true);
        } catch (IOException e) {
            Log.w("Logger", "can't open the log file", e);
        }
    }

    /** Appends a line with the time; does nothing before init. */
    public static synchronized void write(String line) {
        if (out != null) {
            out.println(LogUtil.formatDate(new Date()) + " " + line);
        }
    }
}
