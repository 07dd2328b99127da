// Stand-in for the Bukkit API (no Bukkit server can be had here): the handler methods registered
// for one kind of event.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<>();

    private final List<Registration> registrations = new ArrayList<>();

    public record Registration(Listener listener, Method method) {
    }

    public HandlerList() {
        allLists.add(this);
    }

    public void register(Listener listener, Method method) {
        registrations.add(new Registration(listener, method));
    }

    public void unregister(Listener listener) {
        registrations.removeIf(registration -> registration.listener() == listener);
    }

    /**
     * A copy, so a handler may register and unregister listeners while an event runs.
     */
    public List<Registration> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    public static void unregisterAll() {
        for (HandlerList list : allLists) {
            list.registrations.clear();
        }
    }
}
