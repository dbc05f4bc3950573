package com.valterio.lagu_happy_asmara.offline;

final class Audioplayer_1588486686_f2a1889789$17 implements TrackInfoCallback {

  final Audioplayer_1588486686_f2a1889789 this$0;
  final AudioItem val$item;

  Audioplayer_1588486686_f2a1889789$17(Audioplayer_1588486686_f2a1889789 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Title and duration always come from the AudioItem. TrackInfo supplies only artist, album and
   * genre.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Audioplayer_1588486686_f2a1889789.access$4500(this$0);
    this$0.trackTitle = val$item.title;
    if (info != null) {
      this$0.artist = info.artist;
      this$0.album = info.album;
      this$0.genre = info.genre;
    } else {
      this$0.artist = "";
      this$0.album = "";
      this$0.genre = "";
    }
    this$0.composer = "";
    this$0.trackDuration = val$item.duration;
    Audioplayer_1588486686_f2a1889789.access$4300(this$0);
    this$0.infoReady = true;
    Audioplayer_1588486686_f2a1889789.access$4700(this$0);
    this$0.showDialog(2);
  }
}
