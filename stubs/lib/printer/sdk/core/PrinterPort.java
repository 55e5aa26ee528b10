// Part of the stand-in for the vendor CPCL printer SDK: the byte channel to a printer. BluetoothPrinterPort opens
// it over Bluetooth SPP; a device registered with attach() (the printer stand-in, see StandInPrinter) takes the
// place of the radio for its address.
package printer.sdk.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class PrinterPort {
    private static final Map<String, PrinterPort> attached = new HashMap<>();

    /** A device that answers at this Bluetooth address instead of the radio. */
    public static synchronized void attach(String address, PrinterPort device) {
        if (device == null) attached.remove(address); else attached.put(address, device);
    }

    static synchronized PrinterPort open(String address) throws IOException {
        PrinterPort device = attached.get(address);
        if (device != null) {
            device.open();
            return device;
        }
        BluetoothPrinterPort port = new BluetoothPrinterPort(address);
        port.open();
        return port;
    }

    protected abstract void open() throws IOException;
    public abstract void write(byte[] data) throws IOException;
    /** One reply line from the printer, or null when it sends none. */
    public abstract String readLine() throws IOException;
    public abstract void close();
}
