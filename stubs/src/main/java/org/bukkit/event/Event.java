// Stand-in for the Bukkit API (no Bukkit server can be had here): only what the plug-in calls.
package org.bukkit.event;

public abstract class Event {
    /**
     * The handlers registered for this kind of event.
     */
    public abstract HandlerList getHandlers();
}
