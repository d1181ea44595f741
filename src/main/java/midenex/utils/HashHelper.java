package midenex.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// writes and reads the 4-byte big-endian ints that the SIM protocol puts before its fields
public class HashHelper {

    public static void WriteInt(OutputStream out, int value) throws IOException {
        out.write(ByteBuffer.allocate(4).putInt(value).array());
    }

    public static int ReadInt(DataInputStream in) throws IOException {
        return in.readInt();
    }
}
