/*
 * Stand-in for the cabinet's temperature/humidity sensor: a Modbus RTU slave on stdin/stdout
 * (socat puts it behind a pseudo-terminal). Function 3 reads holding registers 0 (humidity) and
 * 1 (temperature), both in tenths and signed; frames carry CRC-16/MODBUS. State from a properties
 * file: address=1, temperature=23.5, humidity=45.2. A request for another address is not answered.
 * Usage: java SensorStandIn.java STATE_FILE [READY_FILE]  (READY_FILE is made once it listens)
 */
import java.io.*;
import java.util.*;

public class SensorStandIn {
    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    public static void main(String[] args) throws IOException {
        Properties state = new Properties();
        try (Reader r = new FileReader(args[0])) { state.load(r); }
        int address = Integer.parseInt(state.getProperty("address", "1").trim());
        int[] registers = {
            Math.round(Float.parseFloat(state.getProperty("humidity", "50").trim()) * 10),
            Math.round(Float.parseFloat(state.getProperty("temperature", "25").trim()) * 10)
        };
        if (args.length > 1) new File(args[1]).createNewFile();
        InputStream in = new FileInputStream(FileDescriptor.in);
        OutputStream out = new FileOutputStream(FileDescriptor.out);
        byte[] request = new byte[8];
        int filled = 0, n;
        while ((n = in.read(request, filled, 8 - filled)) > 0) {
            filled += n;
            if (filled < 8) continue;
            filled = 0;
            int c = crc(request, 6);
            if (request[6] != (byte) c || request[7] != (byte) (c >> 8)) continue;
            if ((request[0] & 0xFF) != address || request[1] != 3) continue;
            int start = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
            int count = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
            if (start + count > registers.length) continue;
            byte[] reply = new byte[5 + 2 * count];
            reply[0] = request[0];
            reply[1] = 3;
            reply[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
                reply[4 + 2 * i] = (byte) registers[start + i];
            }
            int rc = crc(reply, reply.length - 2);
            reply[reply.length - 2] = (byte) rc;
            reply[reply.length - 1] = (byte) (rc >> 8);
            out.write(reply);
            out.flush();
        }
    }
}
