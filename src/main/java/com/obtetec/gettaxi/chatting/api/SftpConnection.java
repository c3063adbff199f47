/*
 * Downloads one remote file over SFTP with JSch and password login, writes it to the app's private
 * storage under the same name, and returns that name, or null on any failure. The session and the
 * channel are opened in turn, and both are torn down in the finally block whether or not the copy
 * succeeded.
 */
package com.obtetec.gettaxi.chatting.api;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.FileOutputStream;
import java.io.InputStream;

public class SftpConnection {

    public static String downloadFile(Context context, String host, int port, String username, String password, String filePath) {
        String rValue = null;
        Session session = null;
        Channel channel = null;
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(username,host,port);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setPassword(password);
            session.connect();
            Log.d("[SFC]","連接成功");
            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp channelSftp = (ChannelSftp) channel;
            Log.d("[SFC]","Connected to: " + host + ".");
            Log.d("[SFC]","Connect " + (channelSftp.isConnected()?"successed":"failed"));
            // filePath is used as both the remote path and the local file name. openFileOutput
            // rejects names that contain a path separator, so only a plain file name gets through.
            try (InputStream in = channelSftp.get(filePath);
                 FileOutputStream fileOutputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE)) {
                byte[] data=new byte[8192];
                int len=0;
                // Copies in 8192-byte chunks until read returns -1. For example, a 20,000-byte
                // file arrives as 8192, 8192 and 3616 bytes when each read fills the buffer.
                while ( (len=in.read(data)) != -1)
                {
                    Log.d("[SFC]","len="+len);
                    fileOutputStream.write(data,0,len);
                }
                fileOutputStream.close();
            }
            // Reached only after the copy loop has finished without an exception.
            rValue = filePath;
        } catch (Exception ex) {
            Log.e("SftpConnection", "downloadFile failed", ex);
            rValue = null;
        } finally {
            // Cleanup runs on both success and failure; the channel is exited before the session
            // that owns it is disconnected.
            if(channel != null)
                ((ChannelSftp) channel).exit();
            if(session != null)
                session.disconnect();
        }
        return rValue;
    }
}
