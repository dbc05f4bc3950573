package com.valterio.lagu_happy_asmara.offline;

/**
 * A song of the player's list: its URI and title, the cached file once it is downloaded, and its
 * length in milliseconds once its tags are read.
 */
final class AudioItem {

    final String uri;
    final String title;
    String localPath;
    long duration;

    AudioItem(String uri, String title) {
        this.uri = uri;
        this.title = title;
    }
}
