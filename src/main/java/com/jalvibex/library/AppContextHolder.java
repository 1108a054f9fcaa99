/*
 * Keeps a weakly held Application and hands out contexts bound to a display. setApplication must
 * be called first; until then every lookup returns null. getContextForDisplay resolves the
 * requested display (null asks for the default one). On API 30 and up it builds a wrapped display
 * context, caching one for the primary display in contextRef and one per secondary display in
 * displayContexts. Below API 30 the application itself is returned.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.Display;

import compat.ContextHelper;

import com.jalvibex.library.util.ViewTreeWalker;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class AppContextHolder {
    /**
     * Weak, so holding the Application here never keeps it alive; getApplication returns null once
     * it has been collected.
     */
    private static volatile WeakReference<Application> applicationRef;

    // Cache context bound to the default (primary) display
    private static volatile WeakReference<Context> contextRef;

    // Cache display contexts, one per secondary display, weak references to avoid leaks
    private static volatile WeakHashMap<Display, WeakReference<Context>> displayContexts;

    public static Application getApplication() {
        return applicationRef != null ? applicationRef.get() : null;
    }

    public static Context getContext() {
        return getApplication();
    }

    public static Context getDisplayContext() {
        return getContextForDisplay((Display) null);
    }

    /**
     * Null is ignored, so an application already stored is kept rather than cleared.
     */
    public static synchronized void setApplication(Application app) {
        if (app != null) {
            applicationRef = new WeakReference(app);
        }
    }

    public static Context getContextForDisplay(Display display) {
        Context applicationContext = getApplication();
        if (applicationContext == null) {
            return null;
        }

        Display actualDisplay = ViewTreeWalker.resolveDisplay(applicationContext, display);

        // Primary display — reuse cached context
        if (ViewTreeWalker.isPrimaryDisplay(actualDisplay)) {
            // Rebuilt only when never created or when the weakly held context has been collected;
            // once set, the same context is returned for every display judged primary.
            if (contextRef == null || contextRef.get() == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Context ctx = ContextHelper.wrap(applicationContext.createDisplayContext(actualDisplay));
                    contextRef = new WeakReference<>(ctx);
                } else {
                    contextRef = new WeakReference<>(applicationContext);
                }
            }
            return contextRef.get();
        }

        // Secondary display — create and cache a display-bound context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Created lazily; its keys are weak, so an entry disappears along with its Display.
            if (displayContexts == null) {
                displayContexts = new WeakHashMap<>();
            }
            WeakReference<Context> cached = displayContexts.get(actualDisplay);
            Context ctx = cached != null ? cached.get() : null;
            if (ctx == null) {
                ctx = ContextHelper.wrap(applicationContext.createDisplayContext(actualDisplay));
                displayContexts.put(actualDisplay, new WeakReference<>(ctx));
            }
            return ctx;
        }

        // Below API 30 a secondary display gets the plain application context, the same as the
        // primary one.
        return applicationContext;
    }
}
