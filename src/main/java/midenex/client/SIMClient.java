package midenex.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

import midenex.utils.CryptoHelper;
import midenex.utils.DHHelper;
import midenex.utils.HashHelper;

// client class used to interact with the SIM server and send/receive messages
public class SIMClient {

    static final int LOGIN = 1;
    static final int LIST = 2;
    static final int LOGOUT = 3;
    static final int MESSAGE = 4;
    static final int ERROR = 5;
    static final int CHALLENGE = 6;
    static final int KEY_REQ = 7;

    // the classes that the objects of the SIM protocol are made of: no other class is read from the network
    public static final ObjectInputFilter PROTOCOL_CLASSES = ObjectInputFilter.Config.createFilter("java.math.BigInteger;java.lang.Number;"
            + "java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;com.sun.crypto.provider.DHPublicKey;java.util.Vector;"
            + "java.lang.Object;java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address;javax.crypto.spec.SecretKeySpec;!*");

    InetAddress serverIP;
    int port;
    byte[] serverPubKey;
    int clientPort;
    SecretKey symK;
    Socket sock;
    ServerSocket listenerSock;

    // set to true once the client has logged out
    boolean logout = false;
    Thread t = null;

    // saves connection details to the server and public key of the server
    public SIMClient(InetAddress serverIP, int port, byte[] serverPubKey) {
        this.serverIP = serverIP;
        this.port = port;
        this.serverPubKey = serverPubKey;
    }

    /* The client starts a new thread listening for incoming connections, then connects to the server
     * and returns the port number that the client is listening on
     */
    public int start() throws IOException {
    	// creates client thread object used to start thread and listen on socket
        ClientThread c = new ClientThread(this);
        listenerSock = c.initSocket();
        int localPort = listenerSock.getLocalPort();
        clientPort = localPort;
        t = new Thread(c);
        t.start();
        
        // once the listener socket has been set-up, the client connects to the server
        sock = new Socket(serverIP, port);
        return localPort;
    }

    /* Logs in to the server using the input username and password. This will respond with false if 
     * it fails due to the following reasons:
     *  - Connection refused
     *  - Information was incorrect (server checks this)
     */
    public boolean login(String username, String password) {
        try {
            // creates instance of the CryptoHelper class to perform crypto functions
            CryptoHelper cH = new CryptoHelper();
            
            // hashes the username input
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashUsername = md.digest(username.getBytes("UTF-16"));

            // ensures the socket is connected to the server before continuing
            if (sock.isConnected()) {
            	// declares the input and output streams for the socket
                OutputStream outs = sock.getOutputStream();
    			ByteArrayOutputStream outputBuf = new ByteArrayOutputStream();
    			
                //Send Login to Server
                outputBuf.write(LOGIN);
                HashHelper.WriteInt(outputBuf, hashUsername.length);
                outputBuf.write(hashUsername);
                HashHelper.WriteInt(outputBuf, clientPort);
                byte[] bufLogin = outputBuf.toByteArray();
    			byte[] bufLoginAE = cH.asymEncrypt(serverPubKey, bufLogin);
    
    			//Send Username and Port to server
    			ByteArrayOutputStream dos = new ByteArrayOutputStream();
    			HashHelper.WriteInt(dos, bufLoginAE.length);
    			dos.write(bufLoginAE);
    
    			outs.write(dos.toByteArray());

    			DataInputStream dis = new DataInputStream(sock.getInputStream());
    			
    			// client waits for server to send back salt
    			int salt_size = HashHelper.ReadInt(dis);
    			if(salt_size == ERROR)
    			{
    				System.out.println("User already logged in or doesn't exist...");
    				return false;
    			}
    			byte[] salt = new byte[salt_size];
    			// fully read the input stream for incoming salt, where dis.read is called repeatedly to ensure the entire
    			//  buffer is read to the byte array
    			dis.readFully(salt);
    
    			//read message
    			int buf_len = HashHelper.ReadInt(dis);
    			byte[] buf = new byte[buf_len];
    			dis.readFully(buf);
                    
    			//hash password
    			byte[] pwd = password.getBytes("UTF-16");
    			byte[] password_conc = new byte[buf.length + pwd.length];
    			System.arraycopy(buf, 0, password_conc, 0, buf.length);
    			System.arraycopy(pwd, 0, password_conc, buf.length, pwd.length);
    			byte[] password_hash = md.digest(password_conc);

                // sends the received salt and the password hash to the server before exchanging keys
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			HashHelper.WriteInt(out, salt.length);
    			out.write(salt);
    			HashHelper.WriteInt(out, password_hash.length);
    			out.write(password_hash);
    			byte[] b = cH.asymEncrypt(serverPubKey, out.toByteArray());
    			ByteArrayOutputStream out2 = new ByteArrayOutputStream();
    			HashHelper.WriteInt(out2, b.length);
    			out2.write(b);
                outs.write(out2.toByteArray());

                DHHelper dh = new DHHelper();
                
                ObjectOutputStream DH_Output = new ObjectOutputStream(outs);

                // Exchange DH parameters in order to derive symK
                DHParameterSpec dhspec = dh.getParameterSpec();
                DH_Output.writeObject(dhspec.getP());
                DH_Output.writeObject(dhspec.getG());
                DH_Output.writeInt(dhspec.getL());
                DH_Output.writeObject(dh.getPublicKey());
                DH_Output.flush();
                
                // call the DHHelper doFinal method to derive the symmetric key
                int size = HashHelper.ReadInt(dis);
                if(size == ERROR)
                {
                    System.out.println("Incorrect password...");
                    return false;
                }
                byte[] buf1 = new byte[size];
                dis.readFully(buf1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buf1);
                ObjectInputStream ois = new ObjectInputStream(bais);
                ois.setObjectInputFilter(PROTOCOL_CLASSES);
                PublicKey pk = (PublicKey) ois.readObject();
                SecretKey K = dh.doFinal(pk, "AES");
                symK = K;

                //Server Challenge
                // PART 1
                // receive the challenge from the server
                buf_len = HashHelper.ReadInt(dis);
                byte[] chall_mess = new byte[buf_len];
                dis.readFully(chall_mess);

                // read ciphertext and IV of the challenge
                ByteArrayInputStream chall_in = new ByteArrayInputStream(chall_mess);
                DataInputStream chall_d = new DataInputStream(chall_in);

                int chall_len = HashHelper.ReadInt(chall_d);
                byte[] chall = new byte[chall_len];
                chall_d.readFully(chall);

                int iv_len = HashHelper.ReadInt(chall_d);
                byte[] iv = new byte[iv_len];
                chall_d.readFully(iv);

                // decrypt challenge message using saved symK
                byte[] c1net = cH.symDecrypt(K, chall, iv);
                
                // PART 2
                SecureRandom sr = new SecureRandom();
                byte[] n1 = new byte[32];
                sr.nextBytes(n1);

                // encrypt N1 using same symK and send back to server
                ByteArrayOutputStream plaintext = new ByteArrayOutputStream();
                plaintext.write(c1net);
                plaintext.write(n1);
                byte[] c2 = cH.symEncrypt(K, plaintext.toByteArray());
            
                ByteArrayOutputStream out3 = new ByteArrayOutputStream();
                HashHelper.WriteInt(out3, c2.length);
                out3.write(c2);
                outs.write(out3.toByteArray());

                // PART 3
                // receive response from server to see if it is valid
                buf_len = HashHelper.ReadInt(dis);
                byte[] valid_mess = new byte[buf_len];
                dis.readFully(valid_mess);

                // read ciphertext and IV of the response
                ByteArrayInputStream valid_in = new ByteArrayInputStream(valid_mess);
                DataInputStream valid_d = new DataInputStream(valid_in);

                int cipherLen2 = HashHelper.ReadInt(valid_d);
                byte[] cipher2 = new byte[cipherLen2];
                valid_d.readFully(cipher2);

                int ivLen2 = HashHelper.ReadInt(valid_d);
                byte[] iv2 = new byte[ivLen2];
                valid_d.readFully(iv2);

                byte[] c2net = cH.symDecrypt(K, cipher2, iv2);

                if (!Arrays.equals(c2net, n1)) {
                	System.out.println("Login failed as c2!=c2");
                    return false;
                }

                System.out.println("Logged in successfully...");
                return true;
            } else {
                System.out.println("Socket not connected");
                return false;
            }
        } catch (Exception ex) {
            System.out.println("Login failed");
            ex.printStackTrace();
            return false;
        }
    }

    /* Sends an encrypted list request to the server. The server then replies with the usernames of the
     * clients that are online, which are returned.
     */
    public Vector<String> list() {
        try {

            if (!sock.isConnected()) {
                return null;
            } else {
                //Encrypting the list command and sending it to the server
                OutputStream out2 = sock.getOutputStream();
                ByteArrayOutputStream lst = new ByteArrayOutputStream();
                HashHelper.WriteInt(lst, LIST);
                CryptoHelper cH = new CryptoHelper();
                byte[] msg = cH.symEncrypt(symK, lst.toByteArray());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                HashHelper.WriteInt(out, msg.length);
                out.write(msg);
                out2.write(out.toByteArray());

                //receiving list of online clients
                DataInputStream dIn = new DataInputStream(sock.getInputStream());
                int len = HashHelper.ReadInt(dIn);
                byte[] readbuf = new byte[len];
                dIn.readFully(readbuf);
                DataInputStream listIn = new DataInputStream(new ByteArrayInputStream(readbuf));

                int cipherLen = HashHelper.ReadInt(listIn);
                byte[] cipher = new byte[cipherLen];
                listIn.readFully(cipher);

                // receive IV, decrypt and save username list
                int ivLen = HashHelper.ReadInt(listIn);
                byte[] iv = new byte[ivLen];
                listIn.readFully(iv);

                byte[] plainIn = cH.symDecrypt(symK, cipher, iv);
                ByteArrayInputStream plainInput = new ByteArrayInputStream(plainIn);
                ObjectInputStream ois = new ObjectInputStream(plainInput);
                ois.setObjectInputFilter(PROTOCOL_CLASSES);
                return (Vector<String>) ois.readObject();
            }
        } catch (Exception e) {
            System.out.println("Request failed");
            return null;
        }
    }

    /* Used to encrypt and send a message to another user. This must do the following in order to send
     * a message to another client:
     * - send a key request for the receiving client to the server
     * - exchange keys with the receiving client and check its nonce
     * - encrypt message and send 
     */
    @SuppressWarnings("resource")
	public void send(String username, String message, String from) {
        Socket clientSock = null;
        try {
            if (!sock.isConnected()) {
                System.out.println("Connection lost...");
            } else {
                //requesting the details needed to communicate with the recipient
                OutputStream outs = sock.getOutputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                CryptoHelper cH = new CryptoHelper();
                HashHelper.WriteInt(buf, KEY_REQ);
                buf.write(username.getBytes());
                byte[] encbuf = cH.symEncrypt(symK, buf.toByteArray());

                // writing the size of the encrypted request and the request to out
                ByteArrayOutputStream enc = new ByteArrayOutputStream();
                HashHelper.WriteInt(enc, encbuf.length);
                enc.write(encbuf);
                outs.write(enc.toByteArray());

                //Receiving the recipient's address, port, ticket and shared key
                DataInputStream dIn = new DataInputStream(sock.getInputStream());
                int respLen = HashHelper.ReadInt(dIn);
                byte[] resp = new byte[respLen];
                dIn.readFully(resp);
                DataInputStream respIn = new DataInputStream(new ByteArrayInputStream(resp));
                
                int cipherLen = HashHelper.ReadInt(respIn);
                byte[] cipher = new byte[cipherLen];
                respIn.readFully(cipher);

                int ivLen = HashHelper.ReadInt(respIn);
                byte[] iv = new byte[ivLen];
                respIn.readFully(iv);

                byte[] msgRec = cH.symDecrypt(symK, cipher, iv);
                ByteArrayInputStream bais = new ByteArrayInputStream(msgRec);
                ObjectInputStream ois = new ObjectInputStream(bais);
                ois.setObjectInputFilter(PROTOCOL_CLASSES);
                String uname_dst = (String) ois.readObject();
                InetAddress uaddr_dst = (InetAddress) ois.readObject();
                int uport_dst = ois.readInt();
                byte[] dst_userhash = new byte[ois.readInt()];
                ois.readFully(dst_userhash);
                SecretKey key_dst = (SecretKey) ois.readObject();

                //Setting up DH with dest
                clientSock = new Socket(uaddr_dst, uport_dst);
                DataInputStream cin = new DataInputStream(clientSock.getInputStream());
                OutputStream coutBuf = clientSock.getOutputStream();

                //Sending DH PK
                DHHelper dh = new DHHelper();
                ByteArrayOutputStream dhbos = new ByteArrayOutputStream();
                ObjectOutputStream DH = new ObjectOutputStream(dhbos);
                DHParameterSpec dhspec = dh.getParameterSpec();
                DH.writeObject(dhspec.getP());
                DH.writeObject(dhspec.getG());
                DH.writeInt(dhspec.getL());
                DH.writeObject(dh.getPublicKey());
                DH.flush();

                byte[] dhBuf = dhbos.toByteArray();
                SecureRandom random = new SecureRandom();
                byte[] c1 = new byte[32];
                random.nextBytes(c1);

                //Sending the message header and nonce N1
                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                out2.write(MESSAGE);

                byte[] fromBytes = from.getBytes();
                HashHelper.WriteInt(out2, fromBytes.length);
                out2.write(fromBytes);
                out2.write(c1);

                byte[] plainc1 = out2.toByteArray();
                byte[] zenc = cH.symEncrypt(key_dst, plainc1);

                ByteArrayOutputStream out3 = new ByteArrayOutputStream();
                HashHelper.WriteInt(out3, dst_userhash.length);
                out3.write(dst_userhash);
                HashHelper.WriteInt(out3, dhBuf.length);
                out3.write(dhBuf);
                
                HashHelper.WriteInt(out3, zenc.length);
                out3.write(zenc);
                coutBuf.write(out3.toByteArray());

                //get the other client's DH public key and derive the message key
                ObjectInputStream ois1 = new ObjectInputStream(cin);
                ois1.setObjectInputFilter(PROTOCOL_CLASSES);
                PublicKey pk = (PublicKey) ois1.readObject();
                SecretKey K1 = dh.doFinal(pk, "AES");
                
                int zencLen = HashHelper.ReadInt(cin);
                byte[] zdecnet = new byte[zencLen];
                cin.readFully(zdecnet);

                ByteArrayInputStream chall_in1 = new ByteArrayInputStream(zdecnet);
                DataInputStream chall_d1 = new DataInputStream(chall_in1);

                int cipherLenTest = HashHelper.ReadInt(chall_d1);
                byte[] cipherTest = new byte[cipherLenTest];
                chall_d1.readFully(cipherTest);

                int ivLenTest = HashHelper.ReadInt(chall_d1);
                byte[] ivTest = new byte[ivLenTest];
                chall_d1.readFully(ivTest);
                
                byte[] plainznet = cH.symDecrypt(key_dst, cipherTest, ivTest);

                byte[] unwrapped_c1 = Arrays.copyOfRange(plainznet, 0, 32);

                byte[] unwrapped_c2 = Arrays.copyOfRange(plainznet, 32, plainznet.length);

                if (!Arrays.equals(c1, unwrapped_c1)) {
                	System.out.println("N1 nonce is not equal...");
                    return;
                }

                // send N2 to other client as signal that this is the correct end client
                byte[] responseObjEnc = cH.symEncrypt(key_dst, unwrapped_c2);
                
                ByteArrayOutputStream outEnc = new ByteArrayOutputStream();
                HashHelper.WriteInt(outEnc, responseObjEnc.length);
                outEnc.write(responseObjEnc);
                coutBuf.write(outEnc.toByteArray());

                ByteArrayOutputStream out1 = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(out1);

                oos.writeObject(message);
                oos.flush();

                //generating the hash
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] hash = md.digest(message.getBytes());

                HashHelper.WriteInt(out1, hash.length);
                out1.write(hash);
                
                byte[] encbuf1 = cH.symEncrypt(K1, out1.toByteArray());
                
                ByteArrayOutputStream enc1 = new ByteArrayOutputStream();
                HashHelper.WriteInt(enc1, encbuf1.length);
                enc1.write(encbuf1);
                coutBuf.write(enc1.toByteArray());

                System.out.println("Message sent...");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (clientSock != null) {
                    clientSock.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /* When the user wants to disconnect from the server, the client sends an encrypted logout to the server and 
     * closes its sockets. logout is then set to 'true'.
     */
    public void logout() {
        try {
            if (sock.isConnected()) {
                OutputStream out = sock.getOutputStream();

                //Send Logout Message
                CryptoHelper cH = new CryptoHelper();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                HashHelper.WriteInt(buf, LOGOUT);
                byte[] enc = cH.symEncrypt(symK, buf.toByteArray());
                HashHelper.WriteInt(out, enc.length);
                out.write(enc);

                logout = true;
                sock.close();
                listenerSock.close();
                System.out.println("Client logged out");
            }

        } catch (Exception ex) {
            System.out.println("Logout failed");
        }
    }

    /* This method takes care of the case where the client disconnected without logging off.
     * It ensures that the 'sock' is closed and the application exited without causing complications*/
    public void exitClient() {
        try {
            if (sock.isConnected()) {
                sock.close();
                System.out.println("restart your client.....");
                System.exit(-1);
            }
        } catch (Exception ex) {
        }
    }

}
