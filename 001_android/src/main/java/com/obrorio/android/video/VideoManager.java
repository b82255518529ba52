/*
 * Opens cached offer videos in a full-screen container activity and fires tracking pixels for
 * them. setConfig stores cloned offer video data, marks entries that fail validation as
 * unavailable, and passes a URL-to-expiry map of the rest to VideoAssetsManager for download. open
 * and getLoadedVideoOfferIds then combine that stored set with the assets manager's file lookup.
 * Each public entry point checks the obrorio thread (the two pixel wrappers do so through
 * firePixel), and network requests run on separate SafeThreads.
 */
package com.obrorio.android.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VideoManager is responsible for opening offer videos in VideoContainerActivity
 * and firing video related pixels.
 *
 * Video caching is delegated to VideoAssetsManager.
 */
public class VideoManager
{
    public static final String VIDEO_URL_PREFIX = "tpvideo";

    /**
     * Receives the endcap response parsed as a JSON object; fireEndcapPixel delivers it on the
     * obrorio thread.
     */
    public interface FirePixelCallback
    {
        void onPixelFired(JSONObject done);
    }
    private final Context context;
    /**
     * Last accepted offer video data, replaced as a whole by setConfig; it starts empty, so a
     * first setConfig with null or an empty set counts as unchanged and returns early.
     */
    private Set<OfferVideoDataConfig> config = new HashSet<OfferVideoDataConfig>();
    private final VideoAssetsManager videoAssetsManager;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    /**
     * Guards the completion pixel: firePixel sets it, and open resets it for each newly opened
     * video.
     */
    private boolean isCompletionFired;

    public VideoManager(Context context, VideoAssetsManager videoAssetsManager)
    {
        getObrorioThread().check();

        this.context = context;
        this.videoAssetsManager = videoAssetsManager;

        // Font download is requested as soon as the manager exists; downloadFontAwesome returns
        // early if the file is already on disk.
        videoAssetsManager.downloadFontAwesome();
    }

    public void setConfig(Set<OfferVideoDataConfig> newConfig)
    {
        getObrorioThread().check();
        logger.d("setConfig");

        // Null is treated as an empty set so that the comparison and the loop below need no null
        // checks.
        if (newConfig == null)
        {
            newConfig = new HashSet<OfferVideoDataConfig>();
        }

        // If the incoming set matches the stored one (for example the same two offers again), no
        // clone is made and no downloads are re-requested.
        if (areConfigsEqual(config, newConfig))
        {
            logger.d("nothing to do");
            return;
        }

        // Each entry is replaced by its cloneConfig() result before availability flags are written
        // onto it.
        config = cloneConfig(newConfig);

        // Keyed by video URL, so two offers sharing one URL give a single entry; which expiry wins
        // depends on HashSet iteration order.
        Map<String, Integer> videosToDownload = new HashMap<String, Integer>();
        for (OfferVideoDataConfig videoData : config)
        {
            if (!videoData.validate())
            {
                // Invalid entries stay in config but are not downloaded; open and
                // getLoadedVideoOfferIds skip them because both require getIsAvailable(true).
                videoData.setIsAvailable(false);
            }
            else
            {
                videosToDownload.put(videoData.getVideoUrl(), videoData.getExpSecs());
            }
        }
        // Called even when the map is empty, in which case the assets manager just resubmits its
        // current queue.
        videoAssetsManager.requestVideoDownloads(videosToDownload);
    }

    /**
     * Sets are compared by offer id groups: total sizes, then group counts, then per id the same
     * list size with every old item found in the new list by equals. Example: {A1, A2} vs {A1, B1}
     * fails because oid B has no old group.
     */
    private static boolean areConfigsEqual(Set<OfferVideoDataConfig> config, Set<OfferVideoDataConfig> newConfig)
    {
        if (config.size() != newConfig.size())
        {
            return false;
        }

        Map<String, List<OfferVideoDataConfig>> configGrouped = groupVideosByOid(config);
        Map<String, List<OfferVideoDataConfig>> newConfigGrouped = groupVideosByOid(newConfig);

        if (configGrouped.size() != newConfigGrouped.size())
        {
            return false;
        }

        for (Map.Entry<String, List<OfferVideoDataConfig>> i : configGrouped.entrySet())
        {
            List<OfferVideoDataConfig> newList = newConfigGrouped.get(i.getKey());
            if (newList == null)
            {
                return false;
            }

            List<OfferVideoDataConfig> list = i.getValue();
            if (list.size() != newList.size())
            {
                return false;
            }
            for (OfferVideoDataConfig item : list)
            {
                if (!newList.contains(item))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Groups entries by getOid(); a null oid is a valid HashMap key and forms its own group.
     */
    private static Map<String, List<OfferVideoDataConfig>> groupVideosByOid(Set<OfferVideoDataConfig> config)
    {
        Map<String, List<OfferVideoDataConfig>> grouped = new HashMap<String, List<OfferVideoDataConfig>>();
        for (OfferVideoDataConfig item: config)
        {
            String oid = item.getOid();

            List<OfferVideoDataConfig> list = grouped.get(oid);
            if (list == null)
            {
                list = new LinkedList<OfferVideoDataConfig>();
                grouped.put(oid, list);
            }

            list.add(item);
        }
        return grouped;
    }

    private static Set<OfferVideoDataConfig> cloneConfig(Set<OfferVideoDataConfig> newConfig)
    {
        Set<OfferVideoDataConfig> ret = new HashSet<OfferVideoDataConfig>();
        for (OfferVideoDataConfig item : newConfig)
        {
            ret.add(item.cloneConfig());
        }
        return ret;
    }

    /**
     * @return offer ids of available videos that are downloaded
     */
    public Set<String> getLoadedVideoOfferIds()
    {
        getObrorioThread().check();
        Set<String> oids = new HashSet<String>();
        for (OfferVideoDataConfig videoData : config)
        {
            // An offer counts only if it is available and the assets manager returns a file, i.e.
            // the URL is in its config, not marked invalid, and downloaded; several offers with
            // one oid yield one id.
            if (videoData.getIsAvailable(true) &&
                videoAssetsManager.getVideoFilePath(videoData.getVideoUrl()) != null)
            {
                oids.add(videoData.getOid());
            }
        }
        return oids;
    }

    /**
     * @param videoUrl url of the video to open
     * @param vic passed to the video container activity
     * @param shouldFireImpressionOnStart tells video container activity if view impression should be fired on video start.
     * 
     * @return false if video was not loaded, true otherwise
     */
    public boolean open(String videoUrl, String vic, boolean shouldFireImpressionOnStart)
    {
        getObrorioThread().check();
        logger.d("open");
        logger.v("videoUrl", videoUrl);

        // find meta-info to init with video player
        OfferVideoDataConfig videoData = null;
        // The first available entry with a matching URL is used; with several offers on one URL,
        // which is picked depends on HashSet order.
        for (OfferVideoDataConfig meta : config)
        {
            if (meta.getVideoUrl().equals(videoUrl) &&
                    meta.getIsAvailable(true))
            {
                videoData = meta;
                break;
            }
        }

        if (videoData == null)
        {
            logger.e("video not found");
            return false;
        }

        // Metadata can exist while the file is missing or the video has been marked invalid; then
        // no activity is started.
        if (videoAssetsManager.getVideoFilePath(videoUrl) == null)
        {
            return false;
        }

        // setup video container config
        VideoContainerActivity.Config config = new VideoContainerActivity.Config();
        config.setVic(vic);
        config.setShouldFireImpressionOnStart(shouldFireImpressionOnStart);
        // An empty path is passed when the font has not been downloaded yet.
        config.setFontAwesomeFilePath(
                videoAssetsManager.getFontAwesomeFile() == null ?
                "" : videoAssetsManager.getFontAwesomeFile().getAbsolutePath());
        // Non-null here because the same lookup just returned a file on this thread.
        config.setVideoFilePath(
                videoAssetsManager.getVideoFilePath(videoUrl).getAbsolutePath());
        config.setVideoMetaInfo(videoData);
        // Reset so the video opened now can fire its own single completion pixel.
        isCompletionFired = false;

        // store config in the intent extras
        Bundle extras = new Bundle();
        try
        {
            // A serialisation failure aborts the open: false is returned and no activity is
            // launched.
            config.saveToBundle(extras);
        }
        catch (JSONException e)
        {
            logger.e(e);
            return false;
        }

        // run video container activity
        Intent intent = new Intent(context, VideoContainerActivity.class);
        intent.putExtras(extras);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }


    /**
     * After this, getVideoFilePath returns null for the URL, so open refuses it and
     * getLoadedVideoOfferIds leaves its offer out.
     */
    public void markVideoAsInvalid(String videoDownloadUrl)
    {
        getObrorioThread().check();
        videoAssetsManager.markVideoAsInvalid(videoDownloadUrl);
    }

    /**
     * Run video playback pixel in a background thread.
     *
     * @param videoPixelUrl url to fire
     */
    public void fireVideoPixel(String videoPixelUrl)
    {
        firePixel(videoPixelUrl, false);
    }

    public void fireCompletionPixel(String completionUrl)
    {
        firePixel(completionUrl, true);
    }

    private void firePixel(String url, boolean isCompletion)
    {
        getObrorioThread().check();

        logger.d("fireVideoPixel");
        logger.v("url", url);
        logger.v("isCompletion", isCompletion);

        // Only the first completion pixel after open goes out; the flag is set before the request,
        // so a failed request still blocks later ones.
        if (isCompletion)
        {
            if (isCompletionFired)
            {
                logger.w("ignore completion pixel, fired before");
                return;
            }
            isCompletionFired = true;
        }

        // Fire-and-forget: the caller gets no result, and only the log shows whether it worked.
        new SafeThread(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // running URL pixel
                    try
                    {
                        URL pixelURL = new URL(url);
                        URLConnection connection = pixelURL.openConnection();
                        // A non-HTTP URL makes this cast throw; the exception is caught and logged
                        // below like any network error.
                        HttpURLConnection httpConnection = (HttpURLConnection) connection;
                        int responseCode = httpConnection.getResponseCode();
                        // the response body is not read
                        if (responseCode >= 200 && responseCode < 400)
                        {
                            // succeeded
                            logger.d("Successfully fired pixel to " + url);
                        }
                    }
                    catch (Exception e)
                    {
                        logger.d("Pixel firing failed (url: " + url + ")");
                        logger.e(e);
                    }
                }
            }
        ).start();
    }

    /**
     * Fire endcap click pixel in background thread, receive the response as json
     * in callback on the obrorio thread
     *
     * @param endcapPixelUrl click thru url
     * @param callback receives the response json
     */
    public void fireEndcapPixel(String endcapPixelUrl, final FirePixelCallback callback)
    {
        getObrorioThread().check();

        logger.d("fireEndcapPixel");
        logger.v("endcapPixelUrl", endcapPixelUrl);

        // Wraps the caller's callback so the JSON is handed over on the obrorio thread instead of
        // the network thread.
        FirePixelTask firePixelTask = new FirePixelTask(endcapPixelUrl, new FirePixelCallback()
        {
            @Override
            public void onPixelFired(final JSONObject done)
            {
                // The callback is moved back onto the obrorio thread, so the caller never runs on
                // the network thread.
                getObrorioThread().post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onPixelFired(done);
                        }
                    }
                );
            }
        });
        SafeThread firePixelThread = new SafeThread(firePixelTask);
        firePixelThread.start();
    }

    private ObrorioThread getObrorioThread()
    {
        return ObrorioThread.getInstance();
    }

    /**
     * Reads the whole response body as UTF-8, parses it as one JSON object and hands it to the
     * callback.
     */
    private static class FirePixelTask implements Runnable
    {
        private String endcapPixelUrl;
        private FirePixelCallback callback;
        /**
         * A static nested class has no outer instance, so its logger is created from the
         * VideoManager class.
         */
        private Logger logger = Logger.getRootLogger().createChildLogger(VideoManager.class);

        public FirePixelTask(String endcapPixelUrl, FirePixelCallback callback)
        {
            this.endcapPixelUrl = endcapPixelUrl;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            BufferedReader bufferedReader = null;
            try
            {
                InputStream inputStream = new URL(endcapPixelUrl).openStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                StringBuilder stringBuilder = new StringBuilder();
                int codePoint;
                // Reads one UTF-16 char at a time until end of stream; each value fits a char, so
                // the cast loses nothing.
                while ((codePoint = bufferedReader.read()) != -1)
                {
                    stringBuilder.append((char) codePoint);
                }
                String jsonText = stringBuilder.toString();
                JSONObject json = new JSONObject(jsonText);

                // Reached only when reading and parsing both succeed; on any exception the
                // callback is never called, so callers get no failure signal.
                callback.onPixelFired(json);
            }
            catch (Exception e)
            {
                logger.e("Endcap click pixel firing failed");
                logger.e(e);
            }
            finally
            {
                // The reader wraps the URL stream, so closing it also closes the connection's
                // input; if openStream failed, nothing was opened.
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
