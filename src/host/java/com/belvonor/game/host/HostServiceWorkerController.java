/*
 * Host stand-in for android.webkit.ServiceWorkerController, which Robolectric lacks: the bridge
 * registers its service-worker client here.
 */
package com.belvonor.game.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    // Robolectric's WebView starts no service workers, so no request reaches it.
                }
            };
        }
        return instance;
    }
}
