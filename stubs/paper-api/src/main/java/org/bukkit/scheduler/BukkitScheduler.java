// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Sync tasks run on the main thread (20 ticks a second); async tasks on other threads. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTasks(Plugin plugin);
}
