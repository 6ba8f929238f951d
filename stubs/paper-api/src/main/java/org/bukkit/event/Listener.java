// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.event;

public interface Listener {
}
