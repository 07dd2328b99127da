// Stand-in for the Bukkit API (no Bukkit server can be had here): repeating tasks on the ticks the
// stand-in server counts, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    /**
     * The first run comes after delay ticks, then one every period ticks.
     */
    public void runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + delay, period));
    }

    public void cancel(Runnable runnable) {
        tasks.removeIf(task -> task.runnable == runnable);
    }

    /**
     * Advances the clock by one tick and runs the tasks that are due.
     */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick && tasks.contains(task)) {
                task.nextTick += task.period;
                task.runnable.run();
            }
        }
    }
}
