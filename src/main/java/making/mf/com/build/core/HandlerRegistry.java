/*
 * Keeps one process-wide list of Android Handlers and sends a string to each of them as a message
 * whose what code is the Action_CHECK_OK flag. Callers register a handler, receive broadcasts on
 * that handler's thread, and unregister it when it is done.
 */
package making.mf.com.build.core;

import android.os.Handler;

import java.util.ArrayList;

import making.mf.com.build.data.FragEvents;

public class HandlerRegistry {
    private static HandlerRegistry instance;
    private ArrayList<Handler> handlers;

    private HandlerRegistry() {
        handlers = new ArrayList<>();
    }

    public static HandlerRegistry getInstance()
    {
        synchronized (HandlerRegistry.class) {
            if (null == instance)
            {
                instance = new HandlerRegistry();
            }
        }
        return instance;
    }

    public void register(Handler handler)
    {
        // Duplicates are skipped, so a handler gets one message per broadcast however often it
        // registers.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void broadcast(String value)
    {
        for (Handler handler : handlers)
        {
            handler.obtainMessage(FragEvents.Action_CHECK_OK.getFlag(), value).sendToTarget();
        }
    }

    public void unregister(Handler handler)
    {
        handlers.remove(handler);
    }
}
