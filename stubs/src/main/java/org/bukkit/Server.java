// Stand-in for a Minecraft server: loads a plugin jar, runs its ticks and the player lines typed on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private final JavaPlugin plugin;
    private long ticks;

    public Server(File jar, File pluginsFolder) throws Exception {
        Bukkit.server = this;
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.dataFolder = new File(pluginsFolder, (String) description.get("name"));
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            plugin.commands.put((String) name, new Command());
        }
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args[0]), new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.start();
        for (boolean open = true; open; Thread.sleep(50)) {
            open = reader.isAlive();
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    server.type(line);
                } catch (Exception e) {
                    System.out.println(line + ": " + e);
                }
            }
            server.tick(1);
        }
    }

    /**
     * The plugin argument is ignored and handlers run in registration order, whereas Bukkit's
     * PluginManager ties them to the plugin and orders them by EventPriority.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    /**
     * Unlike BukkitScheduler.runTaskTimer, this takes no plugin and returns no task handle, and
     * tasks only run when tick is called.
     */
    public void runTaskTimer(Runnable task, long delay, long period) {
        tasks.put(task, new long[] {ticks + delay, period});
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++, ticks++) {
            for (Map.Entry<Runnable, long[]> task : tasks.entrySet()) {
                if (task.getValue()[0] <= ticks) {
                    task.getValue()[0] += task.getValue()[1];
                    task.getKey().run();
                }
            }
        }
    }

    public void type(String line) throws Exception {
        String[] words = line.trim().split(" +");
        if (words[0].equals("join")) {
            players.put(words[1], new Player(words[1], words[2]));
            call(new PlayerJoinEvent(players.get(words[1])));
            return;
        }
        Player player = players.get(words[0]);
        if (words[1].startsWith("/")) {
            String label = words[1].substring(1);
            Command command = plugin.getCommand(label);
            // The boolean result is dropped, whereas Bukkit sends the command's usage text when an
            // executor returns false.
            command.executor.onCommand(player, command, label, Arrays.copyOfRange(words, 2, words.length));
        } else {
            PlayerEvent event = words[1].equals("move") ? new PlayerMoveEvent(player)
                    : words[1].equals("interact") ? new PlayerInteractEvent(player) : new AsyncPlayerChatEvent(player);
            System.out.println(line.trim() + (call(event).isCancelled() ? ": cancelled" : ": went through"));
        }
    }

    private PlayerEvent call(PlayerEvent event) throws Exception {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
        return event;
    }
}
