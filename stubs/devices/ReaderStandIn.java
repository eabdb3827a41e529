/*
 * Stand-in for the cabinet's KR-840 UHF reader (16 antennas in two groups of 8, the door lock on its
 * GPIO). It is not the device: it speaks the 0xA0 frame protocol on stdin/stdout (socat puts it
 * behind a pseudo-terminal) and computes every answer from its state, read from a properties file:
 *   tags.N=EPC[,EPC...]  tags seen by antenna N (1..16), EPCs in hex (12 bytes keep frame sizes apart)
 *   power=30, power.N=..  output power of all antennas / of antenna N
 *   region=03 2B 35      what 0x79 answers: region, start and end index, or 04 + 5 custom bytes
 *   door=closed|open     GPIO1 and GPIO2 read 1 while the door is open; driving GPIO3 or GPIO4
 *                        to 1 (the lock's open level) opens it
 *   firmware=1.6         major.minor for 0x72
 *   fastTid=8C           the fast-TID setting 0x8E answers until a 0x8C / 0x8D sets another
 *   rssi=60              RSSI of every read;  reserved.EPC=hex  the tag's reserved bank (8 zero bytes)
 * Usage: java ReaderStandIn.java STATE_FILE [READY_FILE]  (READY_FILE is made once it listens)
 */
import java.io.*;
import java.util.*;

public class ReaderStandIn {
    final Map<Integer, List<String>> tags = new HashMap<>();
    final Properties state = new Properties();
    final int[] powers = new int[16];
    byte[] region;
    boolean doorOpen;
    int group, antenna; // antenna index 0..7 within the group
    byte[] selected, fastTid;
    final OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));

    ReaderStandIn(String file) throws IOException {
        try (Reader r = new FileReader(file)) { state.load(r); }
        for (int a = 1; a <= 16; a++) {
            List<String> list = new ArrayList<>();
            for (String epc : state.getProperty("tags." + a, "").split(",")) if (!epc.isBlank()) list.add(epc.trim().toUpperCase());
            tags.put(a, list);
            powers[a - 1] = Integer.parseInt(state.getProperty("power." + a, state.getProperty("power", "30")).trim());
        }
        region = hex(state.getProperty("region", "03 2B 35"));
        doorOpen = "open".equals(state.getProperty("door", "closed").trim());
        fastTid = hex(state.getProperty("fastTid", "8C"));
    }

    static byte[] hex(String s) {
        s = s.replaceAll("[^0-9A-Fa-f]", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    void reply(int cmd, byte... data) throws IOException {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) 0xA0;
        f[1] = (byte) (data.length + 3);
        f[2] = 0x01;
        f[3] = (byte) cmd;
        System.arraycopy(data, 0, f, 4, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) sum += f[i];
        f[f.length - 1] = (byte) (~sum + 1);
        out.write(f);
    }

    int physical() { return group * 8 + antenna + 1; }

    int rssi() { return Integer.parseInt(state.getProperty("rssi", "60").trim()) & 0x7F; }

    /** A tag frame as the inventories report it: FreqAnt, PC, EPC, RSSI (bit 7: antenna index + 4). */
    int tagFrames(int cmd, int physicalAntenna) throws IOException {
        int index = (physicalAntenna - 1) % 8;
        List<String> list = tags.get(physicalAntenna);
        for (String epc : list) {
            byte[] e = hex(epc);
            byte[] d = new byte[e.length + 4];
            d[0] = (byte) (index & 0x03);
            d[1] = (byte) ((e.length / 2) << 3); // PC: EPC length in words
            System.arraycopy(e, 0, d, 3, e.length);
            d[d.length - 1] = (byte) ((index >= 4 ? 0x80 : 0) | rssi());
            reply(cmd, d);
        }
        return list.size();
    }

    void handle(int cmd, byte[] d) throws IOException {
        switch (cmd) {
            case 0x70: group = 0; antenna = 0; return; // reset: no answer
            case 0x6C: group = d[0] & 1; reply(cmd, (byte) 0x10); return;
            case 0x6D: reply(cmd, (byte) group); return;
            case 0x74: antenna = d[0] & 7; reply(cmd, (byte) 0x10); return;
            case 0x75: reply(cmd, (byte) antenna); return;
            case 0x76:
                for (int i = 0; i < d.length && group * 8 + i < 16; i++) powers[group * 8 + i] = d[i];
                reply(cmd, (byte) 0x10); return;
            case 0x77: case 0x97: {
                byte[] p = new byte[cmd == 0x77 ? 4 : 8];
                for (int i = 0; i < p.length; i++) p[i] = (byte) powers[group * 8 + i];
                reply(cmd, p); return;
            }
            case 0x78: region = d.clone(); reply(cmd, (byte) 0x10); return;
            case 0x79: reply(cmd, region); return;
            case 0x60: reply(cmd, (byte) (doorOpen ? 1 : 0), (byte) (doorOpen ? 1 : 0)); return;
            case 0x61:
                if ((d[0] == 3 || d[0] == 4) && d[1] == 1) doorOpen = true;
                reply(cmd, (byte) 0x10); return;
            case 0x72: {
                String[] v = state.getProperty("firmware", "1.0").trim().split("\\.");
                reply(cmd, (byte) Integer.parseInt(v[0]), (byte) Integer.parseInt(v[1])); return;
            }
            case 0x85:
                selected = d[0] == 0 ? Arrays.copyOfRange(d, 2, 2 + d[1]) : null;
                reply(cmd, (byte) 0x10); return;
            case 0x86:
                if (selected == null) { reply(cmd, (byte) 0x01, (byte) 0x00); return; }
                byte[] s = new byte[selected.length + 2];
                s[1] = (byte) selected.length;
                System.arraycopy(selected, 0, s, 2, selected.length);
                reply(cmd, s); return;
            case 0x8E: reply(cmd, fastTid); return;
            case 0x8C: case 0x8D: fastTid = Arrays.copyOf(d, 1); reply(cmd, (byte) 0x10); return;
            case 0x89: case 0x8B: { // 0x89 runs as many rounds as its repeat byte asks
                int count = 0;
                for (int round = cmd == 0x89 ? d[0] & 0xFF : 1; round > 0; round--) count += tagFrames(cmd, physical());
                reply(cmd, (byte) antenna, (byte) 0, (byte) count, (byte) 0, (byte) 0, (byte) 0, (byte) count);
                return;
            }
            case 0x8A: {
                int total = 0;
                for (int i = 0; i + 1 < d.length - 2; i += 2) {
                    int a = d[i] & 0xFF;
                    if (a > 7) continue; // an index above 7 skips the slot
                    antenna = a;
                    total += tagFrames(cmd, physical());
                }
                reply(cmd, (byte) 0, (byte) 0, (byte) total, (byte) 0, (byte) 0, (byte) 0, (byte) 10);
                return;
            }
            case 0x81: readTag(d); return;
            default: reply(cmd, (byte) 0x11); // 命令执行失败
        }
    }

    /** 0x81: reads WordCnt words at WordAdd of the bank from each tag (the selected one only, if set). */
    void readTag(byte[] d) throws IOException {
        int bank = d[0], address = d[1] & 0xFF, words = d[2] & 0xFF;
        List<String> list = new ArrayList<>();
        for (String epc : tags.get(physical())) if (selected == null || Arrays.equals(selected, hex(epc))) list.add(epc);
        if (list.isEmpty()) { reply(0x81, (byte) 0x36); return; } // 无可操作标签
        for (String epc : list) {
            byte[] memory = bank == 0 ? hex(state.getProperty("reserved." + epc, "0000000000000000")) : new byte[0];
            if ((address + words) * 2 > memory.length) { reply(0x81, (byte) 0x37); return; } // 访问失败
            byte[] e = hex(epc);
            byte[] r = Arrays.copyOfRange(memory, address * 2, (address + words) * 2);
            byte[] f = new byte[3 + 2 + e.length + 2 + r.length + 3];
            f[1] = (byte) list.size();
            f[2] = (byte) (2 + e.length + 2 + r.length);
            f[3] = (byte) ((e.length / 2) << 3);
            System.arraycopy(e, 0, f, 5, e.length);
            System.arraycopy(r, 0, f, 5 + e.length + 2, r.length);
            f[f.length - 3] = (byte) r.length;
            f[f.length - 2] = (byte) antenna;
            f[f.length - 1] = 1;
            reply(0x81, f);
        }
    }

    void run() throws IOException {
        InputStream in = new FileInputStream(FileDescriptor.in);
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            pending.write(buf, 0, n);
            byte[] b = pending.toByteArray();
            int i = 0;
            while (i < b.length) {
                if (b[i] != (byte) 0xA0) { i++; continue; }
                if (i + 1 >= b.length || i + 2 + (b[i + 1] & 0xFF) > b.length) break;
                int len = b[i + 1] & 0xFF;
                handle(b[i + 3] & 0xFF, Arrays.copyOfRange(b, i + 4, i + 1 + len));
                i += 2 + len;
            }
            pending.reset();
            pending.write(b, i, b.length - i);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        ReaderStandIn reader = new ReaderStandIn(args[0]);
        if (args.length > 1) new File(args[1]).createNewFile();
        reader.run();
    }
}
