/*
 * Host stand-in for android.webkit.ServiceWorkerController, which Robolectric lacks: the bridge
 * registers its service-worker client here; the stand-in keeps it.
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
                private ServiceWorkerClient client;

                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                    this.client = client;
                }
            };
        }
        return instance;
    }
}
