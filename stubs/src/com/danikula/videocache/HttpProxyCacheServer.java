// Stand-in for the video cache library (com.danikula:videocache), which no registry serves. Instead of a local
// proxy it caches a video in the background the first time it is asked for, and hands out the cached file after.
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final FileNameGenerator names;

    private HttpProxyCacheServer(File cacheDir, FileNameGenerator names) {
        this.cacheDir = cacheDir;
        this.names = names;
    }

    public String getProxyUrl(String url) {
        File cached = new File(cacheDir, names.generate(url));
        if (cached.isFile() && cached.length() > 0) return cached.getAbsolutePath();
        new Thread(() -> {
            File part = new File(cacheDir, cached.getName() + ".download");
            try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                part.delete();
                return;
            }
            part.renameTo(cached);
        }).start();
        return url;
    }

    public static class Builder {
        private File cacheDir;
        private FileNameGenerator names = url -> String.valueOf(url.hashCode());

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheDir = dir;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            names = generator;
            return this;
        }

        public HttpProxyCacheServer build() {
            cacheDir.mkdirs();
            return new HttpProxyCacheServer(cacheDir, names);
        }
    }
}
