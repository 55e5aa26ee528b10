// Stand-in for the Bluetooth label printer itself (the device), which can't be had here. Attached at a Bluetooth
// address (PrinterPort.attach), it takes the bytes the CPCL SDK sends, answers the serial-number query, and keeps
// every printed page (one CPCL job each) to be read back. Switched off, it refuses the connection.
package printer.sdk.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInPrinter extends PrinterPort {
    private final String serial;
    private boolean on = true;
    private boolean connected;
    private final StringBuilder received = new StringBuilder();
    private final List<String> replies = new ArrayList<>();
    private final List<String> pages = new ArrayList<>();

    public StandInPrinter(String serial) { this.serial = serial; }

    public static StandInPrinter install(String address, String serial) {
        StandInPrinter p = new StandInPrinter(serial);
        PrinterPort.attach(address, p);
        return p;
    }

    public synchronized void setOn(boolean on) { this.on = on; }

    @Override protected synchronized void open() throws IOException {
        if (!on) throw new IOException("printer is off or out of range");
        connected = true;
    }

    @Override public synchronized void write(byte[] data) throws IOException {
        if (!connected) throw new IOException("not connected");
        received.append(new String(data, StandardCharsets.UTF_8));
        int end;
        while ((end = received.indexOf("\r\n")) >= 0) {
            String line = received.substring(0, end);
            if (line.startsWith("! U1 getvar \"device.unique_id\"")) {
                replies.add("\"" + serial + "\"");
                received.delete(0, end + 2);
                continue;
            }
            int print = received.indexOf("PRINT\r\n");
            if (line.startsWith("! 0 ") && print >= 0) {
                pages.add(received.substring(0, print + 7));
                received.delete(0, print + 7);
                continue;
            }
            break;
        }
    }

    @Override public synchronized String readLine() {
        return replies.isEmpty() ? null : replies.remove(0);
    }

    @Override public synchronized void close() { connected = false; }

    /** Printed pages, in order, each a whole CPCL job from "! 0 200 200" to "PRINT". */
    public synchronized List<String> pages() { return new ArrayList<>(pages); }

    /** The text of every TEXT command of every printed page. */
    public synchronized List<String> texts() {
        List<String> out = new ArrayList<>();
        for (String p : pages) {
            for (String l : p.split("\r\n")) {
                if (l.matches("^T(90|180|270)? \\d+ \\d+ -?\\d+ -?\\d+ .*")) {
                    out.add(l.replaceFirst("^T(90|180|270)? \\d+ \\d+ -?\\d+ -?\\d+ ", ""));
                }
            }
        }
        return out;
    }
}
