/*
 * Shows a WebContainerView built from the intent extras url, nav_bar_url, vic and an optional
 * allowed_orientation. onCreate builds the view but loads content only on a fresh start. On
 * recreation, the saved bundle brings back the URLs, the orientation and the view's own state. The
 * activity listens to the view's events, so a close event ends it with RESULT_OK. Creation and a
 * finishing destroy are both reported to the UiControllerBufferedDecorator singleton.
 */
package com.obrorio.android.views.webcontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.obrorio.android.flows.WebFlowConfig;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.views.UiControllerBufferedDecorator;

/**
 * Widget activity that opens offerwall in webview
 */
public class WebContainerActivity extends Activity implements WebContainerView.EventListener {
	private WebContainerView offerwallView;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	private String url;
	private String navBarUrl;
	private WebFlowConfig.AllowedOrientation orientation;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Reported before anything else, so it happens even when the extras are missing and the
		// activity finishes at once.
		UiControllerBufferedDecorator.getInstance().onSdkActivityCreated(this.getClass());

		logger.d("onCreate");

		super.onCreate(savedInstanceState);    
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if(bundle != null && !bundle.isEmpty()) {
			if (bundle.containsKey("allowed_orientation")){
				orientation = WebFlowConfig.AllowedOrientation.resolve(bundle.getString("allowed_orientation"));
				forceOrientation();
			}
			url = bundle.getString("url");
			navBarUrl = bundle.getString("nav_bar_url");

			String vic = bundle.getString("vic");

			// Do not recreate the view if it's already done
			if (offerwallView == null) {
				offerwallView = new WebContainerView(this, vic);
				offerwallView.setOnEventListener(this);
			}

			setContentView(offerwallView);

			// A non-null savedInstanceState means recreation, and the content then comes from
			// restoreState in onRestoreInstanceState, which Android calls after onCreate.
			if(savedInstanceState == null) {
				offerwallView.loadContent(url, navBarUrl);
			}
		} else {
			logger.e("No parameters were sent");
			finish();
		}
	}

	private void forceOrientation() {
		// Only LANDSCAPE and PORTRAIT request a rotation; any other resolved value, or null,
		// leaves the requested orientation as it was.
		if (orientation == WebFlowConfig.AllowedOrientation.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
		if (orientation == WebFlowConfig.AllowedOrientation.PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		logger.d("onSaveInstanceState ");
		offerwallView.saveState(bundle);
		// These keys match the ones onCreate reads, so either path can read them back.
		bundle.putString("url", url);
		bundle.putString("nav_bar_url", navBarUrl);
		if (orientation != null) {
			bundle.putString("allowed_orientation", orientation.getValue());		
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		url = bundle.getString("url");
		navBarUrl = bundle.getString("nav_bar_url");

		// Relies on offerwallView having been built in onCreate, which runs before this callback.
		offerwallView.restoreState(bundle);
		if (bundle.containsKey("allowed_orientation")) {
			orientation = WebFlowConfig.AllowedOrientation.resolve(bundle.getString("allowed_orientation"));
			forceOrientation();
		}
		super.onRestoreInstanceState(bundle);
	}


	@Override
	protected void onDestroy() {
		logger.d("onDestroy");
		super.onDestroy();
		// Only a real finish is reported, not a teardown for a configuration change such as
		// rotation.
		if (isFinishing()) {
			UiControllerBufferedDecorator.getInstance().onSdkActivityDestroyed(this.getClass());
		}
	}

	@Override
	protected void onStart() {
		logger.d("onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		logger.d("onResume");
		super.onResume();
		// Re-checks the fullscreen flag 500 ms after each resume.
		forceFullscreenSettings(500);
	}

	@Override
	protected void onPause() {
		logger.d("onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		logger.d("onStop");
		super.onStop();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The view's return value decides whether the key-up counts as handled.
		return offerwallView.onKeyUp(keyCode, event);
	}

	@Override
	public void handleOpenOfferwallView(String touchpointName) {
	}

	@Override
	public void handleCloseOfferwallView(String touchpointName) {
		logger.d("closeOfferwallView");

		setResult(Activity.RESULT_OK);
		finish();
	}

	protected void forceFullscreenSettings() {
		forceFullscreenSettings(-1);
	}

	/**
	 * A negative delay, such as the -1 from the no-argument overload, runs the check at once on
	 * the caller's thread. Otherwise it is posted to the current thread's looper, so 500 runs it
	 * half a second later.
	 */
	protected void forceFullscreenSettings(int delayMsecs) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Set the fullscreen flags again
				if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
					// Only reapply if the window is already flagged as fullscreen
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		};

		if (delayMsecs < 0) {
			r.run();
		} else {
			Handler h = new Handler();
			h.postDelayed(r, delayMsecs);
		}
	}
}
