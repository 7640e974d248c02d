/*
 * Gates each player behind password registration and login, and blocks movement, interaction and
 * chat until the player is marked logged in. The /register (/reg) and /login (/l) commands both go
 * through onCommand. Registration stores a Base64 SHA-256 hash in passwords.yml. A matching login
 * records the current time in ips.yml under the player's UUID and address. On join, a record for
 * that address no older than 24 hours logs the player in at once; otherwise they stay logged out,
 * and a repeating task keeps reminding them to register or log in.
 */
package talmelia.rlogin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Rlogin extends JavaPlugin implements Listener {

    /**
     * Login state keyed by UUID. It lives only in memory, so it starts empty after a restart, and
     * entries stay after a player leaves; a player with no entry counts as logged out through
     * getOrDefault.
     */
    private Map<UUID, Boolean> loggedInPlayers = new HashMap<>();
    private File passwordsFile;
    private FileConfiguration passwordsConfig;
    private File ipFile;
    private FileConfiguration ipConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Defaults must be written before any message lookup below reads the config.
        setupDefaultMessages();

        // Both YAML stores are created empty if absent so loadConfiguration has a file to read; a
        // failed create is only printed and loading carries on.
        passwordsFile = new File(getDataFolder(), "passwords.yml");
        if (!passwordsFile.exists()) {
            passwordsFile.getParentFile().mkdirs();
            try {
                passwordsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        passwordsConfig = YamlConfiguration.loadConfiguration(passwordsFile);

        ipFile = new File(getDataFolder(), "ips.yml");
        if (!ipFile.exists()) {
            ipFile.getParentFile().mkdirs();
            try {
                ipFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ipConfig = YamlConfiguration.loadConfiguration(ipFile);

        // Each label must be declared as a command of the plugin for getCommand to find it.
        getCommand("login").setExecutor(this);
        getCommand("register").setExecutor(this);
        getCommand("l").setExecutor(this);
        getCommand("reg").setExecutor(this);

        Bukkit.getPluginManager().registerEvents(this, this);

        // Runs on the main thread, first at once and then every 100 ticks (5 seconds at 20 ticks
        // per second); getPasswords rebuilds the whole map from the file for each logged-out
        // player on every cycle.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!isLoggedIn(player)) {
                        if (!getPasswords().containsKey(player.getUniqueId())) {
                            player.sendMessage(translateColorCodes(getConfig().getString("messages.register_message")));
                        } else {
                            player.sendMessage(translateColorCodes(getConfig().getString("messages.login_message")));
                        }
                    }
                }
            }
        }.runTaskTimer(this, 0L, 100L);
    }

    private void setupDefaultMessages() {
        FileConfiguration config = getConfig();

        // addDefault with copyDefaults(true) and saveConfig writes only the missing keys into
        // config.yml, so values an admin has already changed are kept.
        config.addDefault("messages.register_message", "&cPlease /register to start playing.");
        config.addDefault("messages.login_message", "&cPlease /login to start playing.");
        config.addDefault("messages.register_usage", "&cUsage: /register <password> <confirmPassword>");
        config.addDefault("messages.login_usage", "&cUsage: /login <password>");
        config.addDefault("messages.already_registered", "&cYou are already registered. Use /login <password> to log in.");
        config.addDefault("messages.passwords_do_not_match", "&cPasswords do not match. Please try again.");
        config.addDefault("messages.registration_successful", "&aYou have successfully registered. Please log in with /login <password>.");
        config.addDefault("messages.not_registered", "&cYou are not registered. Use /register <password> <confirmPassword> to register.");
        config.addDefault("messages.incorrect_password", "&cIncorrect password.");
        config.addDefault("messages.login_successful", "&aYou have successfully logged in.");
        config.addDefault("messages.auto_login", "&aYou are automatically logged in.");

        config.options().copyDefaults(true);
        saveConfig();
    }

    /**
     * A missing key gives null, which becomes an empty string so sendMessage still gets a value;
     * '&' codes become colour codes, e.g. "&cHi" shows a red "Hi".
     */
    private String translateColorCodes(String message) {
        if (message != null) {
            return ChatColor.translateAlternateColorCodes('&', message);
        } else {
            return "";
        }
    }

    /**
     * Hashes the password's bytes in the platform default charset; the 32-byte digest encodes to a
     * 44-character Base64 string. It returns null only if SHA-256 is unavailable, and a login
     * compare against null then fails.
     */
    private String hashPassword(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(password.getBytes());
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player player = (Player) sender;

            if (label.equalsIgnoreCase("register") || label.equalsIgnoreCase("reg")) {
                if (args.length != 2) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.register_usage")));
                    return false;
                }

                if (getPasswords().containsKey(player.getUniqueId())) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.already_registered")));
                    return false;
                }

                if (!args[0].equals(args[1])) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.passwords_do_not_match")));
                    return false;
                }

                // Registering does not log the player in; they must still run /login.
                setPassword(player, args[0]);
                player.sendMessage(translateColorCodes(getConfig().getString("messages.registration_successful")));
            } else if (label.equalsIgnoreCase("login") || label.equalsIgnoreCase("l")) {
                if (args.length != 1) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.login_usage")));
                    return false;
                }

                String storedPassword = getPasswords().get(player.getUniqueId());
                if (storedPassword == null) {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.not_registered")));
                    return false;
                }

                // Compares hashes, so the stored value and the new hash must come from the same
                // hashPassword encoding.
                if (storedPassword.equals(hashPassword(args[0]))) {
                    setLoggedIn(player, true);
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.login_successful")));
                    // Recording the address and time here is what lets onPlayerJoin auto-login
                    // within 24 hours from the same address.
                    setIP(player, player.getAddress().getAddress().getHostAddress());
                } else {
                    player.sendMessage(translateColorCodes(getConfig().getString("messages.incorrect_password")));
                }
            }
        }

        return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ip = player.getAddress().getAddress().getHostAddress();

        // Auto-login depends only on the UUID, the address and the age of the record, not on a
        // password.
        if (isIPValid(player, ip)) {
            setLoggedIn(player, true);
            player.sendMessage(translateColorCodes(getConfig().getString("messages.auto_login")));
        } else {
            if (!getPasswords().containsKey(player.getUniqueId())) {
                player.sendMessage(translateColorCodes(getConfig().getString("messages.register_message")));
            } else {
                player.sendMessage(translateColorCodes(getConfig().getString("messages.login_message")));
            }
            // Set false explicitly so a true entry left in the map from an earlier session does
            // not carry over.
            setLoggedIn(player, false);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!isLoggedIn(event.getPlayer())) {
            // Cancelling a move keeps the player at their previous position.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!isLoggedIn(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Commands are not chat events, so /login and /register still reach onCommand while chat
        // is blocked.
        if (!isLoggedIn(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    public boolean isLoggedIn(Player player) {
        return loggedInPlayers.getOrDefault(player.getUniqueId(), false);
    }

    public void setLoggedIn(Player player, boolean loggedIn) {
        loggedInPlayers.put(player.getUniqueId(), loggedIn);
    }

    /**
     * Builds a fresh map on each call from the "passwords" section, or an empty map if the section
     * is absent; each key must parse as a UUID, or fromString throws.
     */
    public Map<UUID, String> getPasswords() {
        Map<UUID, String> passwords = new HashMap<>();
        if (passwordsConfig.contains("passwords")) {
            for (String key : passwordsConfig.getConfigurationSection("passwords").getKeys(false)) {
                passwords.put(UUID.fromString(key), passwordsConfig.getString("passwords." + key));
            }
        }
        return passwords;
    }

    public void setPassword(Player player, String password) {
        String hashedPassword = hashPassword(password);
        // Overwrites any earlier hash for this UUID and writes the file at once.
        passwordsConfig.set("passwords." + player.getUniqueId().toString(), hashedPassword);
        savePasswordsConfig();
    }

    private void savePasswordsConfig() {
        try {
            passwordsConfig.save(passwordsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isIPValid(Player player, String ip) {
        // Reads the key "ips.<uuid>.<address>", whose value is a millisecond timestamp string. For
        // example, stored 1000 and now 86401000 give an elapsed 86400000, which returns true; one
        // millisecond later it returns false. A non-numeric value makes parseLong throw.
        String lastLoginString = ipConfig.getString("ips." + player.getUniqueId() + "." + ip);
        if (lastLoginString == null) {
            return false;
        }

        long lastLogin = Long.parseLong(lastLoginString);
        long currentTime = System.currentTimeMillis();
        long timeElapsed = currentTime - lastLogin;

        // 86400000 milliseconds = 24 hours
        return timeElapsed <= 86400000;
    }

    public void setIP(Player player, String ip) {
        // Replaces the timestamp for this address, so each successful login restarts the 24-hour
        // window.
        ipConfig.set("ips." + player.getUniqueId() + "." + ip, String.valueOf(System.currentTimeMillis()));
        saveIPConfig();
    }

    /**
     * A failed save is only printed, and the in-memory value stays set until restart.
     */
    private void saveIPConfig() {
        try {
            ipConfig.save(ipFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
