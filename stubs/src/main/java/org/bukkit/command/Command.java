// Stand-in for the Bukkit API (no Bukkit server can be had here): a command a plug-in declares in
// its plugin.yml.
package org.bukkit.command;

public class Command {
}
