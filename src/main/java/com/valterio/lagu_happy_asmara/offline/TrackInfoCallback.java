package com.valterio.lagu_happy_asmara.offline;

/**
 * Told on the main thread of the tags read from a song's file: null when it has none.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
