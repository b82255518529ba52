/*
 * Opens a web container activity for a fullscreen or popup config, and once a container closes,
 * queues the selector flow it chose. The constructor registers a NativeBridge listener through the
 * scheduler, which must be a FlowRunner. On the first destroyed activity, the listener builds the
 * named selector flow through the factory, inserts it into the scheduler, and then unregisters
 * itself. preLoad builds a web view ahead of time and keeps it in a static table keyed by vic for
 * getView.
 */
package com.obrorio.android.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.core.NativeBridge;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.event.Event;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;
import com.obrorio.android.views.webcontainer.WebContainerView;

import java.util.Hashtable;

/**
 * Web flow, represents the fullscreen web container flow
 */
public class WebFlow extends BaseFlow {
  protected Context context;
  private FullscreenConfig config;
  private Event flowData;
  private FlowFactory factory;
  private FlowScheduler scheduler;
  private UrlBuilder store;
  private Logger logger;
  private Handler handler = new Handler(Looper.getMainLooper());
  private NativeBridge.ActivityListener lifecycleListener;

  public WebFlow(Context context, FullscreenConfig config, UrlBuilder store,
                 FlowScheduler scheduler, FlowFactory factory, Event flowData) {
    super();
    this.logger = Logger.getRoot().forObject(this);
    this.context = context;
    this.config = config;
    this.store = store;
    this.factory = factory;
    this.scheduler = scheduler;
    this.flowData = flowData;

    logger.debug("create webflow " + this.toString());

    lifecycleListener = new NativeBridge.ActivityListener() {
      @Override
      public void onActivityDestroyed(Activity activity) {
        TaskQueue.getInstance().checkThread();
        String className = activity.getClass().getName();
        logger.debug("onActivityDestroyed: " + className);
        String flowId = null;
        String accountFlowId = null;
        // Only the two web container activities carry flow ids. Any other destroyed activity
        // leaves both ids null, yet the listener is still removed below.
        if (activity instanceof WebContainerActivity) {
          flowId = ((WebContainerActivity)activity).getFlowId();
          accountFlowId = ((WebContainerActivity)activity).getCustomerFlowId();
        } else if (activity instanceof WebContainerPopupActivity) {
          flowId = ((WebContainerPopupActivity)activity).getFlowId();
          accountFlowId = ((WebContainerPopupActivity)activity).getCustomerFlowId();
        }
        // A flow id takes precedence: the error is reported only when there is no flow id. A flow
        // id that is not listed in selector_flows does nothing.
        if (flowId != null) {
          if (hasSelectorFlow(flowId)) {
            addSelectedFlow(flowId);
          }
        } else if (accountFlowId != null) {
          flowData.notifyError(accountFlowId);
        }

        ((FlowRunner)scheduler).getLifecycle().removeListener(this);
      }

      @Override
      public void onActivityOpened(Class activityClass) {
      }
    };
    if (scheduler != null) {
      ((FlowRunner)scheduler).getLifecycle().addListener(lifecycleListener);
    }
  }

  /**
   * Shared by all WebFlow instances. A later preLoad for the same vic replaces the earlier view.
   */
  static private Hashtable views = new Hashtable();

  /**
   * URLs and config are read on the calling thread, while the view is built and loaded on the main
   * looper. hidden selects the view's other constructor.
   */
  public final void preLoad(final boolean hidden) {
    final String vic = this.config.getVic();
    final String url = this.store.buildUrl(this.config.getFlowUrls());
    final String navBarUrl = this.store.buildUrl(this.config.getNavbarUrls());
    final String configJson = this.config.getConfigJson();

    logger.debug("preLoad " + this.flowData.getEventName() + " "+ this.toString());

    handler.post(new Runnable() {
      @Override
      public void run() {
        MutableContextWrapper ctx = new MutableContextWrapper(context);
        WebContainerView wrapper = hidden ? new WebContainerView(ctx, true, vic, configJson) :
                new WebContainerView(ctx, vic, configJson);
        wrapper.loadUrl(url, navBarUrl);
        WebFlow.views.put(vic, wrapper);
      }
    });
  }

  /**
   * Unregisters the listener so that this flow stops reacting to activities closing.
   */
  public final void retire() {
    if (scheduler != null) {
      logger.debug("retire " + this.toString());
      ((FlowRunner)scheduler).getLifecycle().removeListener(lifecycleListener);
    }
  }

  /**
   * Returns null until the posted preLoad runnable for this vic has run.
   */
  public static WebContainerView getView(String vic) {
    return (WebContainerView) views.get(vic);
  }

  /**
   * Override to change the intent
   *
   * @return The intent that opens the web container.
   */
  protected Intent createIntent() {
    return new Intent(context, WebContainerActivity.class);
  }

  private boolean hasSelectorFlow(String name) {
    return config.hasSelectorFlow(name);
  }

  public final void addSelectedFlow(String name) {
    TaskQueue.getInstance().checkThread();
    logger.debug("addSelectedFlow: " + name);
    BaseFlow flow = this.createSelectedFlow(name);
    this.scheduler.insertSelectorFlow(flow);
  }

  /**
   * Selector JSON goes through the same type dispatch as top-level containers. For example, an
   * entry with container "video" becomes a VideoFlow that shares this flow's scheduler and event.
   */
  private BaseFlow createSelectedFlow(String name) {
    TaskQueue.getInstance().checkThread();
    logger.debug("createSelectedFlow: " + name);
    if (config == null) {
      logger.debug("no config");
      return null;
    }
    JsonInterface selectorJson = config.getSelectorFlow(name);
    ContainerConfig selectorConfig = factory.createConfig(selectorJson);
    return factory.createFlow(selectorConfig, scheduler, flowData);
  }

  /**
   * Opens the web container activity for this flow
   */
  @Override
  protected final void start() {
    TaskQueue.getInstance().checkThread();
    logger.debug("trigger");
    String url = this.store.buildUrl(this.config.getFlowUrls());
    String navBarUrl = this.store.buildUrl(this.config.getNavbarUrls());
    String vic = this.config.getVic();

    // createIntent is the override point; the extras below are added to whatever intent a subclass
    // returns.
    Intent intent = this.createIntent();
    intent.putExtra("url", url);
    intent.putExtra("nav_bar_url", navBarUrl);
    intent.putExtra("vic", vic);
    FullscreenConfig.Orientation orientation = config.getOrientation();
    if (orientation != null) {
      intent.putExtra("allowed_orientation", orientation.getValue());
    }

    // The config JSON is attached only when selector flows exist.
    if (config.hasSelectorFlows()) {
      logger.debug("container_config exists, and we are in selector flow");
      intent.putExtra("container_config", config.getConfigJson());
    }

    logger.debug("url: " + url);
    logger.debug("nav_bar_url: " + navBarUrl);
    logger.debug("vic: " + vic);

    this.context.startActivity(intent);
  }
}
