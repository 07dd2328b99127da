// Stand-in for the Bukkit API (no Bukkit server can be had here): as on a server, a plug-in is the
// executor of its own commands.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
}
