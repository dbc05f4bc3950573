package com.valterio.lagu_happy_asmara.offline;

final class Audioplayer_1588486686_f2a1889789$16 implements Downloader.Listener {

  final Audioplayer_1588486686_f2a1889789 this$0;
  final AudioItem val$item;

  Audioplayer_1588486686_f2a1889789$16(Audioplayer_1588486686_f2a1889789 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result) {
    Audioplayer_1588486686_f2a1889789.access$2900(this$0, val$item, result);
  }

  @Override
  public final void onDownloadStopped(String path, int code) {
    // Only these two stop codes keep the path in pendingPath; any other code leaves it unchanged.
    if (code == Downloader.FAILED || code == Downloader.CANCELLED) {
      this$0.pendingPath = path;
    }
  }
}
