/*
 * Runs the plugin built into target/classes inside the stub Server, types player lines at it, and
 * checks both what reaches standard output and the YAML files left in its data folder. restart
 * points System.out at the shared buffer and builds a new Server over the same temporary folder,
 * so files persist between restarts. type returns and clears everything printed since the last
 * call. read can rewrite a data file before the next restart.
 */
package talmelia.rlogin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RloginTest {

    /**
     * A join line: player a, joining from address 1.2.3.4.
     */
    private static final String JOIN = "join a 1.2.3.4";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private String type(String... lines) throws Exception {
        for (String line : lines) {
            server.type(line);
        }
        String sent = out.toString("UTF-8");
        // Cleared so that each call returns only the output its own lines produced.
        out.reset();
        return sent;
    }

    private String restart(String... lines) throws Exception {
        // Redirected before the Server is built, so output from onEnable and from the first typed
        // lines is captured too.
        System.setOut(new PrintStream(out));
        // A fresh Server enables the plugin again over the same folder, which acts as a server
        // restart that keeps the saved files.
        server = new Server(new File("target/classes"), folder.getRoot());
        return type(lines);
    }

    private String read(String name, String... edit) throws Exception {
        File file = new File(folder.getRoot(), "Rlogin/" + name);
        String text = new String(Files.readAllBytes(file.toPath()));
        // edit holds a regex and its replacement; the file is rewritten, but the text from before
        // the edit is returned.
        if (edit.length > 0) {
            Files.write(file.toPath(), text.replaceAll(edit[0], edit[1]).getBytes());
        }
        return text;
    }

    private void assertSent(String sent, String regex) {
        // (?s) lets .* cross the newlines between messages, so regex may match anywhere in the
        // output.
        assertTrue(sent, sent.matches("(?s).*" + regex + ".*"));
    }

    @Test
    public void startWritesDataFiles() throws Exception {
        restart();
        assertSent(read("config.yml"), "auto_login: '&aYou are automatically logged in.'");
        assertEquals("", read("passwords.yml") + read("ips.yml"));
    }

    @Test
    public void register() throws Exception {
        assertSent(restart(JOIN, "a /reg x y", "a /register x"), "not match.*Usage: /register");
        assertSent(type("a /reg pw pw"), "successfully registered");
        assertSent(read("passwords.yml"), ": MMlS\\+rEiw/l1nwKm2Vw3WLJGtP7iOZV7LU/uRuJhcMQ=");
        assertSent(type("a /reg pw pw"), "already registered");
    }

    @Test
    public void login() throws Exception {
        assertSent(restart(JOIN, "a /l pw"), "not registered");
        assertSent(type("a /reg pw pw", "a /login", "a /l x"), "Usage: /login.*Incorrect");
        assertSent(type("a /login pw"), "successfully logged in");
        // The address's dots become nested keys because configuration paths split on dots, so the
        // UUID holds 1, 2, 3 and 4 in turn, with a number at the bottom.
        assertTrue(read("ips.yml").matches("ips:\n  [\\w-]{36}:\n    '1':\n      '2':\n        '3':\n          '4': '\\d+'\n"));
    }

    @Test
    public void joinFromLoggedInAddress() throws Exception {
        restart(JOIN, "a /reg pw pw", "a /l pw");
        assertSent(type(JOIN), "automatically");
        assertSent(type("join a 1.2.3.5"), "Please /login");
        assertSent(type("join b 1.2.3.4"), "Please /register");
        assertSent(restart(JOIN), "automatically");
        // Cutting the stored number of nine or more digits down to 1 makes the next join from the
        // same address ask for /login again.
        read("ips.yml", "\\d{9,}", "1");
        assertSent(restart(JOIN), "Please /login");
    }

    @Test
    public void actionsWaitForLogin() throws Exception {
        String[] actions = {JOIN, "a move", "a interact", "a chat hi"};
        assertSent(restart(actions), "a move: cancelled\na interact: cancelled\na chat hi: cancelled\n");
        type("a /reg x x", "a /l x");
        assertFalse(type(actions).contains("cancelled"));
    }

    @Test
    public void remindsEveryHundredTicks() throws Exception {
        restart(JOIN, "a /reg x x", "join b 1.2.3.5");
        server.tick(1);
        // Discards what the first tick printed, so the silence check counts from there.
        type();
        server.tick(99);
        assertEquals("", type());
        // On the hundredth tick after that, every online player is reminded, in join order.
        server.tick(1);
        assertEquals("a: \u00a7cPlease /login to start playing.\nb: \u00a7cPlease /register to start playing.\n", type());
    }

    @Test
    public void editedMessageAfterRestart() throws Exception {
        restart();
        // Changing the file between restarts shows that the message comes from config.yml and not
        // only from the plugin's defaults.
        read("config.yml", "Please /register", "Hi");
        assertSent(restart(JOIN), "a: \u00a7cHi to start");
    }
}
