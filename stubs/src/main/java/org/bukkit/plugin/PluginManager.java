// Stand-in for the Bukkit API (no Bukkit server can be had here): registers listeners and passes
// events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {

    /**
     * Each public method marked @EventHandler is registered for the event type it takes.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                try {
                    Method handlerList = method.getParameterTypes()[0].getMethod("getHandlerList");
                    ((HandlerList) handlerList.invoke(null)).register(listener, method);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("No handler list for " + method, e);
                }
            }
        }
    }

    /**
     * As on a server, a handler that throws is logged and the others still run.
     */
    public void callEvent(Event event) {
        for (HandlerList.Registration registration : event.getHandlers().getRegistrations()) {
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + registration.listener().getClass().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
