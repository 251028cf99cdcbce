package com.pelnetia.connect.core;

import java.util.IllegalFormatException;

/**
 * Debug output through android.util.Log. A message is formatted only when arguments are given; a
 * null message or a format that does not match its arguments is written as it is.
 */
public class Logs {

    private static final String TAG = "Connect";

    public static void log(String format, Object... args) {
        String message = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                // The raw format is kept.
            }
        }
        android.util.Log.d(TAG, message);
    }
}
