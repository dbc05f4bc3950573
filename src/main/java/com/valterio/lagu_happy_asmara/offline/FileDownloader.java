/*
 * Runs download requests one after another on the IntentService worker thread, streams each URI's
 * body into its target file, and reports every stage as a local broadcast carrying the request's
 * own extras. A CANCEL request acts twice. onStartCommand records its URI at once on the main
 * thread, where the copy loop or the check before connecting sees it. onHandleIntent removes the
 * URI when the CANCEL itself comes off the queue. The cancelled set is the only state the two
 * threads share, hence its concurrent backing map.
 */
package com.valterio.lagu_happy_asmara.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops the
 * download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.sampledev.lagu_happy_asmara.offline.extra.";
    private static final String ACTION_CANCEL = "com.sampledev.lagu_happy_asmara.offline.FileDownloader.action.CANCEL";
    /**
     * Bytes between mid-download PROGRESS broadcasts (64 KiB). A body smaller than this, such as
     * 5000 bytes, gets only the final PROGRESS sent after the loop.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * URIs to stop. A CANCEL intent is queued behind the download it stops, so handling it clears
     * its URI again.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Acted on here, on the main thread, since the queue handles one intent at a time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Added before super queues the intent, so a download of this URI that is already
            // running stops at its next buffer.
            this.cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // The CANCEL reaches the worker only after every request queued before it, so any download
        // it aimed at has been handled by now. Forgetting the URI lets a later download of it run
        // normally.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled.remove(uri);
            return;
        }
        // Cancelled while still queued: reported without opening a connection or touching the
        // file.
        if (this.cancelled.contains(uri))
        {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and case folded before the lookup, so "Text/HTML;
            // charset=utf-8" is checked as "text/html" and list entries must be lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            final long total = connection.getContentLength();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[8192];
                int n;
                while (!this.cancelled.contains(uri) && (n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                    // True only when read + n crosses a multiple of PROGRESS_STEP. With read 60000
                    // and n 8192, 68192 / 65536 is 1 against 0, so a PROGRESS with 68192 goes out.
                    if ((read + n) / PROGRESS_STEP > read / PROGRESS_STEP)
                    {
                        sendProgress(intent, read + n, total);
                    }
                    read += n;
                }
            }
            // Also catches a cancel that came after the last read; the partly written file is
            // removed so no truncated song stays at TO_PATH.
            if (this.cancelled.contains(uri))
            {
                file.delete();
                send(result(intent, "CANCELLED"));
                return;
            }
            sendProgress(intent, read, total);
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e)
        {
            file.delete();
            // String.valueOf turns a null message into the text "null", so ERROR always carries
            // this extra.
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private Intent result(final Intent request, final String status)
    {
        // The status is appended to the action prefix, and putExtras copies every request extra,
        // so receivers tell requests apart by FROM_URI. A receiver's filter must list
        // CATEGORY_DEFAULT to match.
        return new Intent("com.sampledev.lagu_happy_asmara.offline.FileDownloader.broadcast." + status)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void sendProgress(final Intent request, final long read, final long total)
    {
        send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", read).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void send(final Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
