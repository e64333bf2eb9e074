/*
 * Stand-in for the WebView provider's service-worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance() throws there). Capacitor's Bridge only hands it a client;
 * the controller keeps that client and has no service workers to run it for.
 */
package com.zenbedor.messenger.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
