/* Stand-in for the SIM server, which this project does not hold. It does the server's part of the SIM
 * protocol (login, LIST, KEY_REQ, LOGOUT) for real, so that the client's jobs can be run and tested:
 * java -cp target/classes:target/test-classes midenex.server.SIMServer PORT USERS_FILE PUBLIC_KEY_FILE
 */
package midenex.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

import midenex.client.SIMClient;
import midenex.utils.CryptoHelper;
import midenex.utils.DHHelper;
import midenex.utils.HashHelper;

public class SIMServer implements Runnable {

    static final int LIST = 2;
    static final int ERROR = 5;
    static final int KEY_REQ = 7;

    // a user of the users file: its name's hash, a random salt and SHA-256(salt | password)
    record User(String name, byte[] nameHash, byte[] salt, byte[] passwordHash) {}

    // a user online: where its ClientThread listens, its name's hash and its session key
    record Online(InetAddress addr, int port, byte[] nameHash, SecretKey key) {}

    ServerSocket serverSock;
    PrivateKey privateKey;
    List<User> users = new ArrayList<>();
    Map<String, Online> online = new ConcurrentHashMap<>();

    // makes the RSA key pair, writes its public key to publicKeyFile and loads the users
    public SIMServer(int port, String usersFile, String publicKeyFile) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        privateKey = pair.getPrivate();
        Files.write(Paths.get(publicKeyFile), pair.getPublic().getEncoded());
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            String[] fields = line.trim().split("\\s+", 2);
            if (fields.length == 2) {
                byte[] salt = random(16);
                users.add(new User(fields[0], sha256(fields[0].getBytes("UTF-16")), salt, sha256(salt, fields[1].getBytes("UTF-16"))));
            }
        }
        serverSock = new ServerSocket(port);
    }

    public static void main(String[] args) throws Exception {
        SIMServer server = new SIMServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SIM server stand-in listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return serverSock.getLocalPort();
    }

    // serves each client on its own thread
    public void run() {
        try {
            while (true) {
                Socket sock = serverSock.accept();
                new Thread(() -> serve(sock)).start();
            }
        } catch (IOException ex) {
            System.out.println("Server stopped: " + ex);
        }
    }

    void serve(Socket sock) {
        String name = null;
        try (sock) {
            CryptoHelper cH = new CryptoHelper();
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();

            // the login request names the user by its hash; a known user not online gets a nonce and its salt
            DataInputStream login = new DataInputStream(new ByteArrayInputStream(rsaDecrypt(readFrame(in))));
            login.read();
            byte[] nameHash = readFrame(login);
            int listenPort = login.readInt();
            User user = users.stream().filter(u -> Arrays.equals(u.nameHash(), nameHash)).findFirst().orElse(null);
            if (user == null || online.containsKey(user.name())) {
                HashHelper.WriteInt(out, ERROR);
                return;
            }
            byte[] nonce = random(16);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            writeFrame(reply, nonce);
            writeFrame(reply, user.salt());
            out.write(reply.toByteArray());

            // the nonce and password hash back, then the client's DH parameters and key
            DataInputStream proof = new DataInputStream(new ByteArrayInputStream(rsaDecrypt(readFrame(in))));
            byte[] nonceBack = readFrame(proof);
            byte[] passwordHash = readFrame(proof);
            ObjectInputStream dhIn = new ObjectInputStream(in);
            dhIn.setObjectInputFilter(SIMClient.PROTOCOL_CLASSES);
            DHHelper dh = new DHHelper(new DHParameterSpec((BigInteger) dhIn.readObject(), (BigInteger) dhIn.readObject(), dhIn.readInt()));
            PublicKey clientKey = (PublicKey) dhIn.readObject();
            if (!Arrays.equals(nonceBack, nonce) || !Arrays.equals(passwordHash, user.passwordHash())) {
                HashHelper.WriteInt(out, ERROR);
                return;
            }
            writeFrame(out, serialize(dh.getPublicKey()));
            SecretKey key = dh.doFinal(clientKey, "AES");

            // challenge C1; the client answers C1 | N1 and gets N1 back
            byte[] c1 = random(32);
            writeFrame(out, cH.symEncrypt(key, c1));
            byte[] answer = decrypt(key, readFrame(in));
            if (!Arrays.equals(Arrays.copyOf(answer, c1.length), c1)) {
                return;
            }
            name = user.name();
            online.put(name, new Online(sock.getInetAddress(), listenPort, nameHash, key));
            writeFrame(out, cH.symEncrypt(key, Arrays.copyOfRange(answer, c1.length, answer.length)));

            // requests until LOGOUT or a dropped connection
            while (true) {
                DataInputStream req = new DataInputStream(new ByteArrayInputStream(decrypt(key, readFrame(in))));
                int code = req.readInt();
                if (code == LIST) {
                    writeFrame(out, cH.symEncrypt(key, serialize(new Vector<>(online.keySet()))));
                } else if (code == KEY_REQ) {
                    String to = new String(req.readAllBytes());
                    Online dst = online.get(to);
                    if (dst == null) {
                        HashHelper.WriteInt(out, 4);
                        HashHelper.WriteInt(out, ERROR);
                    } else {
                        writeFrame(out, cH.symEncrypt(key, serialize(to, dst.addr(), dst.port(), dst.nameHash(), dst.key())));
                    }
                } else {
                    return;
                }
            }
        } catch (Exception ex) {
            // the client dropped the connection or sent what the protocol does not allow
        } finally {
            if (name != null) {
                online.remove(name);
            }
        }
    }

    // the objects in order, with a byte[] written as int len | bytes
    static byte[] serialize(Object... objects) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(buf);
        for (Object o : objects) {
            if (o instanceof Integer i) {
                oos.writeInt(i);
            } else if (o instanceof byte[] b) {
                oos.writeInt(b.length);
                oos.write(b);
            } else {
                oos.writeObject(o);
            }
        }
        oos.flush();
        return buf.toByteArray();
    }

    byte[] rsaDecrypt(byte[] sealed) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(sealed);
    }

    static byte[] decrypt(SecretKey key, byte[] enc) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(enc));
        return new CryptoHelper().symDecrypt(key, readFrame(in), readFrame(in));
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] buf = new byte[HashHelper.ReadInt(in)];
        in.readFully(buf);
        return buf;
    }

    static void writeFrame(OutputStream out, byte[] data) throws IOException {
        HashHelper.WriteInt(out, data.length);
        out.write(data);
    }

    static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }
}
