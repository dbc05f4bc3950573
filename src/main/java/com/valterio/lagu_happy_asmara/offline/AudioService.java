package com.valterio.lagu_happy_asmara.offline;

/**
 * The player's hand-off point for playlists: the playlist managers give it each playlist they load
 * or expand, and it keeps the one that the player plays from. Playback itself is not part of this
 * code.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
