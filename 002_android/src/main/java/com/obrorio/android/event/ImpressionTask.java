/*
 * Sends the impression request for an Event's current flow config. It builds the URL on the
 * calling thread from the config's impression settings, then opens it over HTTP on a new thread
 * and only logs the outcome.
 */
package com.obrorio.android.event;

import com.obrorio.android.configuration.UrlConfiguration;
import com.obrorio.android.download.HttpTransport;
import com.obrorio.android.download.Transport;

final class ImpressionTask implements Runnable {
  final Event owner;

  ImpressionTask(Event owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // With no flow config or no impression settings, nothing is sent.
    if (owner.flowConfig == null) {
      return;
    }

    UrlConfiguration url = owner.flowConfig.getImpressionUrls();
    if (url == null)
      return;

    final String impressionUrl =  owner.impressionUrls.buildUrl(url);
    if (impressionUrl.isEmpty()) {
      owner.logger.debug("Impression firing failed: no impression url found");
      return;
    }

    // Network work runs on a new thread; status codes 200 to 399 are logged as success, other
    // codes are ignored, and exceptions are logged.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Transport transport = new HttpTransport();
          transport.open(impressionUrl);

          int status = transport.getStatusCode();
          if (status >= 200 && status < 400) {
            owner.logger.debug("Successfully fired impression to " + impressionUrl);
          }
        } catch (Exception e) {
          owner.logger.debug("Impression firing failed (url: " + impressionUrl + ")");
          owner.logger.logThrowable(e);
        }
      }
    }).start();
  }
}
