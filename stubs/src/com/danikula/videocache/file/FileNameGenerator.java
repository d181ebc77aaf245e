// Stand-in for the video cache library (com.danikula:videocache), which no registry serves: names a cached file.
package com.danikula.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
