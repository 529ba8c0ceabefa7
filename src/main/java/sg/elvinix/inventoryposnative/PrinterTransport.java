/*
 * Sends a byte payload to a printer through a connection from the supplied factory, written in
 * small flushed chunks with pauses between them. send handles retrying: a failure while opening or
 * connecting gets one more attempt. writePaced handles chunking, pacing and the final drain wait,
 * and turns an interrupt into an IOException.
 */
package sg.elvinix.inventoryposnative;

import java.io.IOException;
import java.io.OutputStream;

final class PrinterTransport {
    /**
     * send calls connect before output and closes the connection through try-with-resources, so a
     * failing close after a successful write is rethrown and not retried.
     */
    interface Connection extends AutoCloseable {
        void connect() throws IOException;
        OutputStream output() throws IOException;
        @Override void close() throws IOException;
    }

    interface Factory { Connection open() throws IOException; }
    interface Pause { void sleep(long milliseconds) throws InterruptedException; }

    static void send(Factory factory, byte[] data) throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean connected = false;
            try (Connection connection = factory.open()) {
                connection.connect();
                connected = true;
                OutputStream output = connection.output();
                writePaced(output, data, Thread::sleep);
                return;
            } catch (IOException e) {
                // Only retry when the connection itself failed; once connected, a retry could print twice.
                if (connected || attempt == 1) throw e;
            }
        }
    }

    static void writePaced(OutputStream output, byte[] data, Pause pause) throws IOException {
        final int size = 256;
        final long delay = 60, drain = 500;
        try {
            // For 600 bytes the chunks are 256, 256 and 88, each followed by a 60 ms pause, then a
            // 500 ms drain, so about 680 ms in all.
            for (int offset = 0; offset < data.length; offset += size) {
                output.write(data, offset, Math.min(size, data.length - offset));
                output.flush();
                pause.sleep(delay);
            }
            pause.sleep(drain);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up the stack still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Print interrupted; check paper before retrying.", e);
        }
    }
}
