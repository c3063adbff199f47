package com.obtetec.gettaxi.chatting.upload;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The picture to upload, as the file "temp.jpg" in the app's files folder: the camera writes it
 * there itself (the screens pass that file as EXTRA_OUTPUT); a picture picked from the album is
 * copied there.
 */
public class ChatFileUtil {

    /**
     * The photo just taken, or null when there is none. data is not read: with EXTRA_OUTPUT the
     * camera returns no data.
     */
    public static File getFileFromCamera(Context context, Intent data) {
        File file = new File(context.getFilesDir(), "temp.jpg");
        return file.length() > 0 ? file : null;
    }

    /**
     * Copies the picked picture (data.getData()) to the temp file; null when it cannot be read.
     */
    public static File geFileFromAlbum(Context context, Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), "temp.jpg");
        try (InputStream in = context.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }
}
