/*
 * A caller fills a Builder and writes it into intent extras. onCreate reads the extras back,
 * rebuilds the OfferConfig from its JSON, lays out a full-screen VideoView with a skip button and
 * starts loading the file. Playback begins in onPrepared, after the getToiUrl pixel. Completion
 * fires the conversion and endcap pixels, then closes when the endcap answers, or at once when
 * there is no endcap url. The activity registers its class with DeferredVideoHost on create and
 * hands itself to the host on a finishing destroy.
 */
package com.obrorio.android.views.videocontainer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.core.NativeBridge;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.video.OfferConfig;
import com.obrorio.android.video.VideoController;
import com.obrorio.android.views.DeferredVideoHost;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a downloaded offer video from its local file. The start, completion and endcap pixels go
 * through DeferredVideoHost's JsCallbacks; a video that cannot play is marked so it is not offered
 * again.
 */
public class VideoContainerActivity extends Activity {
    /**
     * Builder.writeTo and onCreate share these keys. Renaming one side breaks the pairing
     * silently, because getString then returns null.
     */
    private static final String VIDEO_PATH_KEY = "video_path";
    private static final String SKIP_LABEL_KEY = "skip_label";
    private static final String OPAQUE_SKIP_KEY = "opaque_skip";
    private static final String FONT_AWESOME_PATH_KEY = "font_awesome_path";
    private static final String OFFER_CONFIG_KEY = "offer_config";

    /**
     * Collects what the activity needs and writes it into the intent extras.
     */
    public static final class Builder {
        private String skipLabel;
        private boolean opaqueSkip;
        private String fontAwesomePath;
        private String videoPath;
        private OfferConfig offerConfig;

        /**
         * The setters return void, so a Builder is filled one statement at a time.
         */
        public final void setSkipLabel(String skipLabel) {
            this.skipLabel = skipLabel;
        }

        public final void setOpaqueSkip(boolean opaqueSkip) {
            this.opaqueSkip = opaqueSkip;
        }

        public final void setFontAwesomePath(String fontAwesomePath) {
            this.fontAwesomePath = fontAwesomePath;
        }

        public final void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public final void setOfferConfig(OfferConfig offerConfig) {
            this.offerConfig = offerConfig;
        }

        /**
         * @throws JSONException when the offer config is not valid JSON
         */
        public final void writeTo(Bundle extras) throws JSONException {
            // A null videoPath is written as is, and onCreate then finishes at once. offerConfig
            // must be set before this call. Its JSON is parsed and reserialized here, so invalid
            // JSON throws in this method and not in the activity.
            extras.putString(VIDEO_PATH_KEY, videoPath);
            extras.putString(SKIP_LABEL_KEY, skipLabel);
            extras.putBoolean(OPAQUE_SKIP_KEY, opaqueSkip);
            extras.putString(FONT_AWESOME_PATH_KEY, fontAwesomePath);
            extras.putString(OFFER_CONFIG_KEY, new JSONObject(offerConfig.getJsonString()).toString());
        }
    }

    private Logger logger = Logger.getRoot().forObject(this);
    private OfferConfig offer;
    private VideoView videoView;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before the extras check, so even a start that finishes at once has
        // registered its class.
        DeferredVideoHost.getInstance().registerClass(getClass());
        Bundle extras = getIntent().getExtras();
        // Without a video path, the activity closes before any view is built and fires no pixel.
        if (extras == null || extras.getString(VIDEO_PATH_KEY) == null) {
            logger.error("No video was sent");
            finish();
            return;
        }
        try {
            offer = new OfferConfig(new ConfigJson(extras.getString(OFFER_CONFIG_KEY)));
        } catch (JSONException e) {
            logger.logThrowable(e);
            finish();
            return;
        }

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        layout.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        skipButton = new Button(this);
        // The label comes from the extras unchanged, so a missing label leaves the button without
        // text.
        skipButton.setText(extras.getString(SKIP_LABEL_KEY));
        // An opaque skip gives alpha 1. Otherwise the button is drawn at half transparency, 0.5.
        skipButton.setAlpha(extras.getBoolean(OPAQUE_SKIP_KEY) ? 1f : 0.5f);
        String fontPath = extras.getString(FONT_AWESOME_PATH_KEY);
        // The font is applied only when the path names an existing regular file. Otherwise the
        // button keeps the default typeface.
        if (fontPath != null && new File(fontPath).isFile()) {
            skipButton.setTypeface(Typeface.createFromFile(fontPath));
        }
        // Skipping closes the activity without firing the conversion or endcap pixels.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The button is added after the video, so it sits above it in the top end corner.
        layout.addView(skipButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The pixel is requested before playback starts, and an empty url skips it.
                firePixel(offer.getToiUrl(null));
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompleted();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logger.error("video failed " + what + " " + extra);
                callbacks().removeVideo(offer.getDownloadUrl());
                finish();
                // Returning true tells the player that the error is handled, so the completion
                // listener does not run for this failure.
                return true;
            }
        });
        videoView.setVideoPath(extras.getString(VIDEO_PATH_KEY));
    }

    /**
     * The completion pixel, then the endcap pixel; its answer closes the video screen.
     */
    private void onVideoCompleted() {
        String conversionUrl = offer.getConversionUrl(null);
        // An empty conversion url skips only that pixel, and the endcap step still runs.
        if (conversionUrl.length() > 0) {
            callbacks().fireCompletionPixel(conversionUrl);
        }
        String endcapUrl = offer.getEcUrl(null);
        // For example, when both urls are "", no pixel fires and the activity finishes here.
        if (endcapUrl.length() == 0) {
            finish();
            return;
        }
        callbacks().fireEndcapPixel(endcapUrl, new VideoController.EndcapCallback() {
            @Override
            public void onEndcapClick(JSONObject endcapData) {
                logger.logValue("endcap", endcapData);
                // runOnUiThread keeps finish on the UI thread on whichever thread the endcap
                // answer arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    private void firePixel(String url) {
        if (url.length() > 0) {
            callbacks().firePixel(url);
        }
    }

    /**
     * The host's callbacks are looked up on every call, so each pixel uses whatever JsCallbacks
     * the host holds at that moment.
     */
    private static NativeBridge.JsCallbacks callbacks() {
        return DeferredVideoHost.getInstance().getJsCallbacks();
    }

    @Override
    protected void onDestroy() {
        // The activity is handed over only when it is really closing, not when it is destroyed for
        // a configuration change.
        if (isFinishing()) {
            DeferredVideoHost.getInstance().setActivity(this);
        }
        super.onDestroy();
    }
}
