package com.valterio.lagu_happy_asmara.offline;

/**
 * The tags read from a song's file; a tag the file lacks is empty.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
