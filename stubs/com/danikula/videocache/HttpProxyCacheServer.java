// Stand-in for danikula's AndroidVideoCache HttpProxyCacheServer: runs no proxy and downloads
// nothing; it only answers from files already in the cache folder, else hands back the url.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Looks up a url's cached copy in {@code <cache dir>/video-cache/<md5 of url>}.
 */
public class HttpProxyCacheServer {

    private final File cacheDir;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    /** The file:// uri of the cached copy, or the url itself when it is not cached. */
    public String getProxyUrl(String url) {
        return isCached(url) ? Uri.fromFile(cacheFile(url)).toString() : url;
    }

    public boolean isCached(String url) {
        return url != null && cacheFile(url).isFile();
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
