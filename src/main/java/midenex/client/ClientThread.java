package midenex.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

import midenex.utils.CryptoHelper;
import midenex.utils.DHHelper;
import midenex.utils.HashHelper;

// listener thread that receives the messages other clients send to this client
public class ClientThread implements Runnable {

    SIMClient client;
    ServerSocket listenerSock;

    public ClientThread(SIMClient client) {
        this.client = client;
    }

    // opens the listener socket on a free port
    public ServerSocket initSocket() throws IOException {
        listenerSock = new ServerSocket(0);
        return listenerSock;
    }

    // accepts senders one at a time until the client logs out or its listener is closed
    public void run() {
        while (!client.logout && !listenerSock.isClosed()) {
            try (Socket sock = listenerSock.accept()) {
                receive(sock);
            } catch (Exception ex) {
                if (!listenerSock.isClosed()) {
                    System.out.println("Receiving message failed: " + ex);
                }
            }
        }
    }

    /* The recipient's part of a message: answers the sender's DH key, proves C1 and checks N2 under
     * the client's session key symK, then decrypts the message under the DH key and checks its hash
     */
    void receive(Socket sock) throws Exception {
        CryptoHelper cH = new CryptoHelper();
        DataInputStream in = new DataInputStream(sock.getInputStream());
        OutputStream out = sock.getOutputStream();

        // the recipient's username hash, the sender's DH parameters and key, and the header under symK
        readFrame(in);
        ObjectInputStream dhIn = new ObjectInputStream(new ByteArrayInputStream(readFrame(in)));
        dhIn.setObjectInputFilter(SIMClient.PROTOCOL_CLASSES);
        DHParameterSpec dhspec = new DHParameterSpec((BigInteger) dhIn.readObject(), (BigInteger) dhIn.readObject(), dhIn.readInt());
        PublicKey senderKey = (PublicKey) dhIn.readObject();
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(decrypt(client.symK, readFrame(in))));
        header.read();
        byte[] from = readFrame(header);
        byte[] c1 = header.readAllBytes();

        // answer with this client's DH key, then send C1 | N2 under symK and check N2 coming back
        DHHelper dh = new DHHelper(dhspec);
        ObjectOutputStream dhOut = new ObjectOutputStream(out);
        dhOut.writeObject(dh.getPublicKey());
        dhOut.flush();
        byte[] n2 = new byte[32];
        new SecureRandom().nextBytes(n2);
        ByteArrayOutputStream chall = new ByteArrayOutputStream();
        chall.write(c1);
        chall.write(n2);
        byte[] challEnc = cH.symEncrypt(client.symK, chall.toByteArray());
        HashHelper.WriteInt(out, challEnc.length);
        out.write(challEnc);
        if (!Arrays.equals(decrypt(client.symK, readFrame(in)), n2)) {
            System.out.println("N2 nonce is not equal...");
            return;
        }

        // the message under the DH key, followed by its SHA-256
        ByteArrayInputStream msgIn = new ByteArrayInputStream(decrypt(dh.doFinal(senderKey, "AES"), readFrame(in)));
        ObjectInputStream messageIn = new ObjectInputStream(msgIn);
        messageIn.setObjectInputFilter(SIMClient.PROTOCOL_CLASSES);
        String message = (String) messageIn.readObject();
        byte[] hash = readFrame(new DataInputStream(msgIn));
        if (!Arrays.equals(hash, MessageDigest.getInstance("SHA-256").digest(message.getBytes()))) {
            System.out.println("Message hash is not equal...");
            return;
        }
        System.out.println(new String(from) + ": " + message);
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] buf = new byte[HashHelper.ReadInt(in)];
        in.readFully(buf);
        return buf;
    }

    // splits int len(c) | c | int len(iv) | iv and decrypts c under key
    static byte[] decrypt(SecretKey key, byte[] enc) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(enc));
        return new CryptoHelper().symDecrypt(key, readFrame(in), readFrame(in));
    }
}
