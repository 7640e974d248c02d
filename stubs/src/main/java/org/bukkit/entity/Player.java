// Stand-in for a Bukkit player: a name, the address it joined from, and the messages it is sent.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final InetSocketAddress address;

    public Player(String name, String ip) {
        this.name = name;
        this.address = new InetSocketAddress(ip, 25565);
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void sendMessage(String message) {
        System.out.println(name + ": " + message);
    }
}
