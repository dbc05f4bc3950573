package com.valterio.lagu_happy_asmara.offline;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StorageHelper
{
    private StorageHelper()
    {
    }

    /**
     * True when external storage, where the cache folder is, is mounted and writable.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the rest of a stream as UTF-8 text.
     */
    static String readText(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
