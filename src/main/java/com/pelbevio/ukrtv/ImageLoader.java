package com.pelbevio.ukrtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into image views. Each view shows photo_no until its image arrives, and keeps
 * it when there is no URL or the download fails. Images are downloaded and decoded off the UI
 * thread and kept in memory by URL.
 */
public class ImageLoader {

    /**
     * Static, so all loaders share at most three downloads at a time. Further requests wait in the
     * executor's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The URL each view was last asked to show: grid cells are reused, so a late image is set only
    // where it is still wanted.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler;

    public ImageLoader(Context context)
    {
        // Results go through the main looper because views may only be changed on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public void DisplayImage(final String url, final ImageView imageView)
    {
        // Recorded first, even for null, so a download still running for this view's old URL is
        // dropped when it finishes.
        imageViews.put(imageView, url);
        Bitmap bitmap = url == null ? null : memoryCache.get(url);
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // This also replaces whatever image a reused view showed before.
        imageView.setImageResource(R.drawable.photo_no);
        if (url == null)
            return;
        executor.submit(new Runnable()
        {
            public void run()
            {
                final Bitmap loaded = download(url);
                if (loaded == null)
                    return;
                // Cached even if the view has moved on, so the next request for this URL is
                // answered at once.
                memoryCache.put(url, loaded);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // Checked on the UI thread, where DisplayImage also runs.
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    private Bitmap download(String url)
    {
        try
        {
            InputStream is = new URL(url).openStream();
            try
            {
                // A body that is not an image decodes to null, so nothing is cached.
                return BitmapFactory.decodeStream(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, a bad URL included, ends here and leaves the placeholder.
            Log.d("LOG", "Image " + url + ": " + e);
            return null;
        }
    }
}
