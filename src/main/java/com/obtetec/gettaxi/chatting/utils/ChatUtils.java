/*
 * Static helpers convert between second-based timestamp strings and Date objects, take the second
 * slash-separated segment of topic strings, and delete a fixed temporary image from app-private
 * storage; the methods share no state besides the log tag.
 */
package com.obtetec.gettaxi.chatting.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChatUtils {

    private static final String TAG = "[CU]";

    public static Date getDateFromTimeStamp(String _timeStamp) {
        // Empty input returns null, while non-numeric text throws NumberFormatException.
        if (_timeStamp.length() > 0) {
            // Seconds become milliseconds, so "1700" gives 1700000 ms.
            long ts = Long.parseLong(_timeStamp) * 1000L;
            Date d = new Date(ts);
            return d;
        }

        return null;
    }

    public static String getTimeStampFromDate(Date _date) {
        if (_date != null) {
            long msTime = _date.getTime();
            // Conversion truncates, so 1999 ms gives "1".
            long sTime = TimeUnit.MILLISECONDS.toSeconds(msTime);

            return String.valueOf(sTime);
        }
        return "";
    }

    private static String removeDecimalPoint(String _str) {
        if (_str != null) {
            // For example, "12.5" yields "12", and text without a dot comes back whole.
            String[] arr = _str.split("\\.");
            if (arr != null && arr.length >= 1) {
                return arr[0];
            }
        }

        return _str;
    }

    public static String getWidFromTopic(String _str) {
        if (_str != null) {
            String[] arr = _str.split("/");

            // At least four segments are required, so "a/b/c/d" yields "b" while "a/b/c" yields
            // null.
            if (arr != null && arr.length >= 4) {
                return arr[1];
            }
        }

        return null;
    }

    public static String getUidFromPostTopic(String _str) {
        if (_str != null) {
            String[] arr = _str.split("/");
            // Two segments suffice here, so "a/b" yields "b".
            if (arr != null && arr.length >= 2) {
                return arr[1];
            }
        }

        return null;
    }

    public static void removeTempFile(Context _context) {

        String rootPath = _context.getFilesDir().toString();
        File absfile = new File(rootPath, "temp.jpg");

        if (absfile.exists()) {
            if (absfile.delete()) {
                Log.d(TAG, "removeTempFile, ok");
            } else {
                Log.d(TAG, "removeTempFile, failed");
            }
        }

    }
}
