/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * runs the operations of a GNConfig one after another on a background thread.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class GNOperationQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GNOperationQueue");
            t.setDaemon(true);
            return t;
        }
    });

    GNOperationQueue(GNConfig config) {
    }

    void execute(Runnable operation) {
        executor.execute(operation);
    }
}
