/*
 * Calls AccessControlContext.clearAll when each servlet request is destroyed. Nothing happens when
 * a request starts.
 */
package com.syrizo.cas.listener;

import com.syrizo.cas.context.AccessControlContext;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class ServletListener implements ServletRequestListener {
    @Override
    public void requestDestroyed(ServletRequestEvent sre) {
        // This runs after the request finishes, so whatever the context holds is dropped at the
        // end of every request.
        AccessControlContext.clearAll();
    }

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
    }
}
