/*
 * Hosts a WebContainerView in a full Activity, built from Intent extras or adopted from a view
 * preloaded in WebFlow, and serves as that view's event listener. onCreate reads the extras,
 * applies any requested orientation, then either rebinds the preloaded view to this activity or
 * creates a new view and loads the url with the nav-bar url. Either way, the view is then told via
 * onActivityCreated. The url, nav-bar url and orientation are saved and restored across recreation
 * along with the view's own state. A close event from the view finishes the activity with
 * RESULT_OK.
 */
package com.obrorio.android.views.webcontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.obrorio.android.flow.FullscreenConfig.Orientation;
import com.obrorio.android.flow.WebFlow;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.DeferredVideoHost;

public class WebContainerActivity extends Activity implements WebContainerView.EventListener
{
    @SuppressWarnings("FieldCanBeLocal")
    private Logger logger = Logger.getRoot().forObject(this);
    private WebContainerView webContainer;

    private String url;
    private String navBarUrl;
    /**
     * Null when no allowed_orientation extra was sent.
     */
    private Orientation allowedOrientation;
    /**
     * Null until the view calls setFlowId.
     */
    private String flowId;
    private String customerFlowId;
    /**
     * Used only when a new WebContainerView is created; a preloaded view keeps the configuration
     * it was built with.
     */
    private String containerConfig;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs on every creation, including one that finishes at once for lack of extras.
        DeferredVideoHost.getInstance().registerClass(getClass());
        logger.debug( "onCreate" );
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras there is no url to load, so the activity closes before any view is
        // created or attached.
        if ( extras == null || extras.isEmpty() ) {
            logger.error( "No parameters were sent" );
            finish();
            return;
        }
        if ( extras.containsKey( "allowed_orientation" ) ) {
            allowedOrientation = Orientation.fromValue( extras.getString( "allowed_orientation" ));
            applyOrientation();
        }
        if ( extras.containsKey( "container_config" ) ) {
            containerConfig = extras.getString( "container_config" );
        }
        url = extras.getString( "url" );
        navBarUrl = extras.getString( "nav_bar_url" );
        {
            String vic = extras.getString("vic");
            // A view preloaded under the vic key takes priority over building a new one.
            WebContainerView preloadedView = WebFlow.getView(vic);
            if (preloadedView != null) {
                webContainer = setPreLoadedOfferwallView(preloadedView, this);
                setContentView(webContainer);
            } else {
                if (webContainer == null) {
                    webContainer = new WebContainerView(this, vic, containerConfig);
                    webContainer.setOnEventListener(this);
                }
                setContentView(webContainer);
                // After recreation the WebView state comes back through onRestoreInstanceState, so
                // loading the url here would overwrite it.
                if (savedInstanceState == null) {
                    webContainer.loadUrl(url, navBarUrl);
                }
            }
        }
        
        // Reached by both the preloaded and the newly created path.
        webContainer.onActivityCreated();
    }

    /**
     * Moves the preloaded view's MutableContextWrapper onto the given activity, sets the listener
     * when the activity is one of the two container types, and detaches the view from any old
     * parent, since a View that still has a parent cannot be set as content again. Throws
     * ClassCastException if the view's context is not a MutableContextWrapper.
     */
    public static WebContainerView setPreLoadedOfferwallView(WebContainerView preloadedView, Activity activity) {
        MutableContextWrapper mutableContext = (MutableContextWrapper)preloadedView.getContext();
        mutableContext.setBaseContext(activity);
        // Any other Activity type leaves the view's existing listener in place.
        if (activity instanceof WebContainerActivity) {
            preloadedView.setOnEventListener((WebContainerActivity)activity);
        } else if (activity instanceof WebContainerPopupActivity) {
            preloadedView.setOnEventListener((WebContainerPopupActivity)activity);
        }
        ViewParent parent = preloadedView.getParent();
        if (parent != null){
            ((ViewGroup)parent).removeView(preloadedView);
        }
        return preloadedView;
    }
    
    /**
     * Null and any other orientation value leave the requested orientation unchanged.
     */
    private void applyOrientation() {
        if (allowedOrientation == Orientation.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (allowedOrientation == Orientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        logger.debug( "onSaveInstanceState " );
        webContainer.saveState( outState );
        outState.putString( "url", url );
        outState.putString( "nav_bar_url", navBarUrl );
        if ( allowedOrientation != null ) {
            outState.putString( "allowed_orientation", allowedOrientation.getValue() );
        }
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Called after onCreate, so webContainer already exists when its state is restored.
        url = savedInstanceState.getString( "url" );
        navBarUrl = savedInstanceState.getString( "nav_bar_url" );
        webContainer.restoreState( savedInstanceState );
        if ( savedInstanceState.containsKey( "allowed_orientation" ) ) {
            allowedOrientation = Orientation.fromValue(savedInstanceState.getString( "allowed_orientation" ) );
            applyOrientation();
        }
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onDestroy()
    {
        logger.debug( "onDestroy" );
        // isFinishing separates a real close from a configuration-change destroy, so
        // DeferredVideoHost receives the activity only when it is going away for good.
        if (isFinishing()) {
            DeferredVideoHost.getInstance().setActivity(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        logger.debug( "onStart" );
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        logger.debug( "onResume" );
        super.onResume();
        // Re-applies fullscreen 500 ms after every resume.
        scheduleFullscreen(500);
    }

    @Override
    protected void onPause()
    {
        logger.debug( "onPause" );
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        logger.debug( "onStop" );
        super.onStop();
    }

    @Override public boolean onKeyUp( int keyCode, KeyEvent event)
    {
        // Every key-up goes to the view, whose return value decides whether the event is consumed;
        // Activity.onKeyUp is never called.
        return webContainer.onKeyUp( keyCode, event );
    }

    @Override
    public void handleCloseOfferwallView(String reason)
    {
        logger.debug( "closeOfferwallView" );
        // The reason string is ignored; the caller only sees RESULT_OK.
        setResult( RESULT_OK );
        finish();
    }

    @Override
    public void handleOpenOfferwallView( String url ) {
    }

    @Override
    public void setFlowId( String flowId ) {
        logger.debug( "selector - setFlowId" );
        // Held in memory only and returned unchanged by getFlowId.
        this.flowId = flowId;
    }

    @Override
    public void setCustomerFlowId( String customerFlowId ) {
        logger.debug( "selector - setCustomerFlowId" );
        this.customerFlowId = customerFlowId;
    }

    @Override
    public String getFlowId() {
        logger.debug( "selector - getFlowId: " + flowId );
        return flowId;
    }

    @Override
    public String getCustomerFlowId() {
        logger.debug( "selector - getCustomerFlowId: " + customerFlowId );
        return customerFlowId;
    }
    
    /**
     * Runs synchronously on the calling thread, which therefore must be allowed to touch the
     * window.
     */
    protected final void enterFullscreen() {
        scheduleFullscreen(-1);
    }
    
    // A negative delay runs immediately; otherwise the window flags are re-applied after the delay
    private void scheduleFullscreen(int deley) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Sets FLAG_FULLSCREEN only when the window already has it, so a window that never
                // had the flag stays as it is.
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };
        // From onResume, a delay of 500 posts the runnable to a Handler on the current thread's
        // Looper, where it runs 500 ms later. enterFullscreen passes -1, so the runnable runs at
        // once.
        if (deley < 0) {
            runnable.run();
        } else
            new Handler().postDelayed(runnable, deley);
    }
}
