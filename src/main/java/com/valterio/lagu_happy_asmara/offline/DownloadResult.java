package com.valterio.lagu_happy_asmara.offline;

/**
 * A song that is in the audio cache: the URI it came from and its file.
 */
final class DownloadResult {

    final String uri;
    final String path;

    DownloadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
