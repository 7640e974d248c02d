// Stand-in for a Bukkit command that plugin.yml declares.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {

    public JavaPlugin executor;

    public void setExecutor(JavaPlugin executor) {
        this.executor = executor;
    }
}
