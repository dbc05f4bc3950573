package com.valterio.lagu_happy_asmara.offline;

final class Audioplayer_1588486686_f2a1889789$18
    implements Runnable
{

    final Audioplayer_1588486686_f2a1889789 this$0;
    final AudioItem val$item;

    Audioplayer_1588486686_f2a1889789$18(Audioplayer_1588486686_f2a1889789 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    /**
     * Same outcome as a null TrackInfo: title and duration come from the item and every tag is an
     * empty string.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588486686_f2a1889789.access$4500(this$0);
        Audioplayer_1588486686_f2a1889789.access$4700(this$0);
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.composer = "";
        this$0.trackDuration = val$item.duration;
        Audioplayer_1588486686_f2a1889789.access$4300(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
