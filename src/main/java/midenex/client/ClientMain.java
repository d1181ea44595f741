/*
 * Runs the interactive client: it reads the server's public key from the file named in args[2],
 * starts a SIMClient on host args[0] and port args[1], and logs in with a username and password
 * read from standard input. It then dispatches each typed line to list, send or logout on that
 * same client, and prints the command summary for anything else.
 */
package midenex.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

// starts the client: java midenex.client.ClientMain HOST PORT PUBLIC_KEY_FILE, then reads typed commands
public class ClientMain {

    public static void main(String[] args) throws Exception {
        byte[] serverPubKey = Files.readAllBytes(Paths.get(args[2]));
        SIMClient client = new SIMClient(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), serverPubKey);
        client.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("Username: ");
        String username = in.readLine();
        System.out.print("Password: ");
        String password = in.readLine();
        // A null line means standard input ended before the prompt was answered; that case and a
        // refused login both lead to exitClient.
        if (username == null || password == null || !client.login(username, password)) {
            client.exitClient();
        }

        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps the rest of the line, spaces included, as the message: "send
            // bob hi there" gives ["send", "bob", "hi there"].
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("list")) {
                Vector<String> names = client.list();
                if (names == null) {
                    client.exitClient();
                }
                System.out.println("Online: " + String.join(", ", names));
            } else if (words[0].equals("send") && words.length == 3) {
                client.send(words[1], words[2], username);
            } else if (words[0].equals("logout")) {
                client.logout();
                if (!client.logout) {
                    client.exitClient();
                }
                return;
            } else {
                System.out.println("Commands: list | send NAME MESSAGE | logout");
            }
        }
        client.exitClient();
    }
}
