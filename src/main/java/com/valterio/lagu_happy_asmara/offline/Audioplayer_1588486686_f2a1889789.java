/*
 * Shows the playlist's songs in a grid. On a tap it downloads a song through Downloader, then
 * reads the song's tags off the main thread and shows them in a dialog. A playlist load starts in
 * onCreate; its broadcasts either fill the grid or, when nothing was saved, trigger an expand of
 * the songs shipped as resources. TrackInfoDisplay or EmptyTrackInfo fill the shared track fields
 * on the UI thread before dialog 2 is rebuilt from them. The retriever field holds the reader in
 * use so that it can be released.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valterio.lagu_happy_asmara.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player screen: the songs of the playlist in a grid. A tap downloads a song into the audio
 * cache and then shows its details; a long press shows them without downloading.
 */
public class Audioplayer_1588486686_f2a1889789 extends Activity {

    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_NAME = "songs.cache";
    static final int SPAN_COUNT = 3;

    /**
     * Prefix of the extra names that the EXPAND intent carries.
     */
    private static final String EXTRA = "com.sampledev.lagu_happy_asmara.offline.PlaylistManager.extra.";

    /**
     * The file of the last download that was cancelled or failed.
     */
    String pendingPath;
    /**
     * Details of the last song shown, read by dialog 2 and showSelectedTrack; only the UI thread
     * writes them.
     */
    String trackTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String composer = "";
    long trackDuration;
    /**
     * False from the start of showTrackInfo until a display runnable has filled the fields.
     */
    boolean infoReady;

    private ColumnGridLayoutManager layoutManager;
    private final SongAdapter adapter = new SongAdapter();
    private TextView selectedTrack;
    private Downloader downloader;
    /**
     * The reader of the current tag lookup, kept so that the next lookup or onDestroy can release
     * it.
     */
    private MediaMetadataRetriever retriever;
    /**
     * A single worker thread, so tag reads run one at a time in the order requested.
     */
    private final ExecutorService trackInfoReader = Executors.newSingleThreadExecutor();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED means no playlist was saved; LOADED and EXPANDED both redraw the
            // grid from the current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                adapter.show(Audioplayer_1588486686_f2a1889789_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        selectedTrack = findViewById(R.id.selected_track);
        RecyclerView songs = findViewById(R.id.songs);
        layoutManager = new ColumnGridLayoutManager(this, SPAN_COUNT);
        songs.setLayoutManager(layoutManager);
        songs.setAdapter(adapter);
        downloader = new Downloader(this, CACHE_NAME);

        String prefix = Audioplayer_1588486686_f2a1889789_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the load's broadcast cannot arrive
        // unheard.
        startService(Audioplayer_1588486686_f2a1889789_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting may have changed: the columns are worked out again from the requested count.
        layoutManager.setSpanCount(layoutManager.computeSpanCount(SPAN_COUNT));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.release();
        releaseTrackInfoReader();
        // shutdown lets a read already queued finish but accepts no new ones.
        trackInfoReader.shutdown();
        super.onDestroy();
    }

    /**
     * No playlist was saved: the songs the app ships are expanded into a new one and saved.
     */
    void expandPlaylist() {
        // A new playlist built from "songs" and the app name becomes current before the EXPAND
        // request is sent.
        Audioplayer_1588486686_f2a1889789_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("songs", getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1588486686_f2a1889789_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1588486686_f2a1889789_PlaylistManager.class);
        // Resource IDs of the arrays that describe the shipped songs.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.song_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once and then reused, so dialog 2 shows new track fields only
        // after it has been removed and shown again.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackTitle, artist, album, genre, composer,
                            formatDuration(trackDuration)))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Dialog 3 is the indeterminate spinner shown while the tags are read.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static String formatDuration(long millis) {
        // Example: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, so "2:05". Minutes are not
        // wrapped into hours, so 3725000 gives "62:05".
        return String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
    }

    void download(AudioItem item) {
        // Each tap makes a new listener. Downloader keeps one listener per URI, so tapping the
        // same song again before its download ends replaces the earlier listener.
        downloader.download(item.uri, new SongDownloadListener(item));
    }

    /**
     * Shows dialog 3 while the tags of the song's file are read off the main thread, then dialog 2.
     */
    void showTrackInfo(final AudioItem item) {
        infoReady = false;
        // Releases the reader of any earlier lookup before this one starts.
        releaseTrackInfoReader();
        showDialog(3);
        // A song that was never downloaded, or whose file is gone, gets empty tags. runOnUiThread
        // runs the runnable at once when called on the UI thread.
        if (item.localPath == null || !new File(item.localPath).exists()) {
            runOnUiThread(new EmptyTrackInfo(item));
            return;
        }
        final MediaMetadataRetriever reader = new MediaMetadataRetriever();
        retriever = reader;
        final TrackInfoCallback callback = new TrackInfoDisplay(item);
        trackInfoReader.execute(() -> {
            try {
                reader.setDataSource(item.localPath);
                String length = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Written on the worker thread; a missing duration tag gives 0.
                item.duration = length != null ? Long.parseLong(length) : 0;
                String artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Null only when all three tags are missing; otherwise each missing tag becomes
                // "".
                TrackInfo info = artist == null && album == null && genre == null ? null
                        : new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                runOnUiThread(new TrackInfoFailure());
            }
        });
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }

    void releaseTrackInfoReader() {
        if (retriever != null) {
            try {
                // Any error is printed, and the field is cleared either way.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            retriever = null;
        }
    }

    /**
     * A finished download leads on to the song's details.
     */
    void onSongDownloaded(AudioItem item, DownloadResult result) {
        // Stores the downloaded file on the item so that a later long press can read its tags.
        item.localPath = result.path;
        showTrackInfo(item);
    }

    /**
     * Shows the song's title and duration on the screen.
     */
    void showSelectedTrack() {
        selectedTrack.setText(getString(R.string.selected_track, trackTitle, formatDuration(trackDuration)));
    }

    final class SongDownloadListener implements Downloader.Listener {

        final AudioItem item;

        SongDownloadListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onDownloadFinished(DownloadResult result) {
            onSongDownloaded(item, result);
        }

        @Override
        public final void onDownloadStopped(String path, int code) {
            // Only these two stop codes keep the path in pendingPath; any other code leaves it unchanged.
            if (code == Downloader.FAILED || code == Downloader.CANCELLED) {
                pendingPath = path;
            }
        }
    }

    final class TrackInfoDisplay implements TrackInfoCallback {

        final AudioItem item;

        TrackInfoDisplay(AudioItem item) {
            this.item = item;
        }

        /**
         * Title and duration always come from the AudioItem. TrackInfo supplies only artist, album and
         * genre.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Runs on the UI thread after the worker has finished with the reader, so the reader
            // is released here.
            removeDialog(3);
            releaseTrackInfoReader();
            trackTitle = item.title;
            if (info != null) {
                artist = info.artist;
                album = info.album;
                genre = info.genre;
            } else {
                artist = "";
                album = "";
                genre = "";
            }
            // No tag is read for composer, so it is always empty.
            composer = "";
            trackDuration = item.duration;
            showSelectedTrack();
            infoReady = true;
            // Rebuilds dialog 2 so that onCreateDialog picks up the new fields.
            removeDialog(2);
            showDialog(2);
        }
    }

    final class EmptyTrackInfo implements Runnable {

        final AudioItem item;

        EmptyTrackInfo(AudioItem item) {
            this.item = item;
        }

        /**
         * Same outcome as a null TrackInfo: title and duration come from the item and every tag is an
         * empty string.
         */
        @Override
        public final void run() {
            removeDialog(3);
            releaseTrackInfoReader();
            removeDialog(2);
            trackTitle = item.title;
            artist = "";
            album = "";
            genre = "";
            composer = "";
            trackDuration = item.duration;
            showSelectedTrack();
            infoReady = true;
            showDialog(2);
        }
    }

    final class TrackInfoFailure implements Runnable {

        /**
         * Dismisses dialog 3 and reports the failure with a long toast; no track fields change.
         */
        @Override
        public final void run() {
            // The retriever is not released here; it stays until the next showTrackInfo or
            // onDestroy, and infoReady stays false.
            removeDialog(3);
            Toast.makeText(Audioplayer_1588486686_f2a1889789.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    final class SongAdapter extends RecyclerView.Adapter<SongHolder> {

        private final List<AudioItem> items = new ArrayList<>();

        void show(Playlist playlist) {
            items.clear();
            // Titles are read by the same index, so titles needs at least as many entries as
            // fileNames. Each file name becomes the item's URI.
            for (int i = 0; i < playlist.fileNames.length; i++) {
                items.add(new AudioItem(playlist.fileNames[i], playlist.titles[i]));
            }
            notifyDataSetChanged();
        }

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // android.R.layout.simple_list_item_1 is a single TextView, which the cast in
            // onBindViewHolder relies on.
            return new SongHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> download(item));
            // Returning true consumes the long press, so it does not also count as a click that
            // would start a download.
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class SongHolder extends RecyclerView.ViewHolder {

        SongHolder(View view) {
            super(view);
        }
    }
}
