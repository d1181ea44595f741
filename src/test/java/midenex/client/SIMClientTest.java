/*
 * Tests SIMClient against a SIMServer that each test starts on a free port, with a users file
 * holding alice and bob and a key file in a temporary folder. Clients come from client(), which
 * points them at that port and key. restoreConsole puts back the System.out that one test swaps
 * for a buffer.
 */
package midenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import midenex.server.SIMServer;

// the client's jobs against the SIM server stand-in, started on a free port with its own users
public class SIMClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    SIMServer server;
    String keyFile;
    PrintStream console = System.out;

    @Before
    public void startServer() throws Exception {
        File users = folder.newFile("users.txt");
        Files.write(users.toPath(), List.of("alice apple", "bob banana"));
        keyFile = new File(folder.getRoot(), "server.pub").getPath();
        // Port 0 lets the system choose a free port, read back through getPort. The constructor
        // writes a fresh RSA public key to keyFile, so clients must be made after it returns.
        server = new SIMServer(0, users.getPath(), keyFile);
        Thread t = new Thread(server);
        // A daemon thread keeps the endless accept loop from holding the JVM open.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    SIMClient client() throws Exception {
        SIMClient client = new SIMClient(InetAddress.getLoopbackAddress(), server.getPort(), Files.readAllBytes(Paths.get(keyFile)));
        client.start();
        return client;
    }

    @Test(timeout = 30000)
    public void loginNeedsAKnownUserNotOnlineWithTheRightPassword() throws Exception {
        assertFalse(client().login("alice", "banana"));
        assertFalse(client().login("mallory", "apple"));
        assertTrue(client().login("alice", "apple"));
        // This login fails because alice is already online through the previous client.
        assertFalse(client().login("alice", "apple"));
    }

    @Test(timeout = 30000)
    public void listHoldsTheUsersOnlineUntilTheyLogOut() throws Exception {
        SIMClient alice = client();
        SIMClient bob = client();
        assertTrue(alice.login("alice", "apple"));
        assertTrue(bob.login("bob", "banana"));
        assertEquals(Set.of("alice", "bob"), new HashSet<>(alice.list()));
        assertEquals(Set.of("alice", "bob"), new HashSet<>(bob.list()));

        bob.logout();
        Vector<String> names = alice.list();
        // The server drops bob from its online map only when his connection's loop ends, which can
        // lag the logout call, so alice polls until he is gone.
        while (names.contains("bob")) {
            Thread.sleep(50);
            names = alice.list();
        }
        assertEquals(List.of("alice"), names);
    }

    @Test(timeout = 30000)
    public void sentMessagesArriveAndASendToAUserNotOnlineFails() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        SIMClient alice = client();
        SIMClient bob = client();
        assertTrue(alice.login("alice", "apple"));
        assertTrue(bob.login("bob", "banana"));

        alice.send("bob", "hello bob", "alice");
        alice.send("bob", "how are you?", "alice");
        // Bob's listener prints arriving messages on its own thread. The test waits for the second
        // message, then checks that the first was printed too.
        while (!output.toString().contains("alice: how are you?")) {
            Thread.sleep(50);
        }
        assertTrue(output.toString().contains("alice: hello bob"));

        output.reset();
        // carol is not in the users file, so the key request fails. The test expects no "Message
        // sent..." line and an unchanged list.
        alice.send("carol", "anyone there?", "alice");
        assertFalse(output.toString().contains("Message sent..."));
        assertEquals(Set.of("alice", "bob"), new HashSet<>(alice.list()));
    }

    @Test(timeout = 60000)
    public void clientMainExitsAfterAWrongPassword() throws Exception {
        // Runs ClientMain in its own JVM because a wrong password must end the process with status
        // 255. Merging stderr captures both expected lines.
        Process main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "midenex.client.ClientMain",
                "localhost", String.valueOf(server.getPort()), keyFile).redirectErrorStream(true).start();
        main.getOutputStream().write("alice\nbanana\n".getBytes());
        main.getOutputStream().close();
        String output = new String(main.getInputStream().readAllBytes());
        assertEquals(255, main.waitFor());
        assertTrue(output.contains("Incorrect password..."));
        assertTrue(output.contains("restart your client....."));
    }
}
