/*
 * Tests the server by counting SEVERE records on the global logger, starting the server once, then
 * opening sockets that must each receive UTF messages of the form "Numero: " plus one or two
 * digits. The counter is shared by all tests, so checks compare counts around one message instead
 * of absolute values.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ServerTest {

    private static final AtomicInteger ERRORS = new AtomicInteger();

    @BeforeAll
    public static void startServer() {
        // Only SEVERE records that reach the global logger's handlers are counted; other levels
        // are ignored.
        Logger.getGlobal().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    ERRORS.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Server.main(new String[0]);
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket("localhost", Server.PORT);
        // A ten second read timeout makes readUTF throw rather than hang the test when no message
        // arrives.
        socket.setSoTimeout(10000);
        return socket;
    }

    private static void assertNotification(Socket socket) throws IOException {
        String message = new DataInputStream(socket.getInputStream()).readUTF();
        // One or two digits: 0 to 99
        assertTrue(message.matches("Numero: \\d{1,2}"), message);
    }

    @Test
    public void everyClientReceivesANotification() throws IOException {
        try (Socket first = connect(); Socket second = connect()) {
            assertNotification(first);
            assertNotification(second);
        }
    }

    @Test
    public void closedClientIsDroppedWithoutStoppingTheOthers() throws IOException {
        // Leaves the server a connection that is already closed, so writes to it should fail.
        connect().close();
        try (Socket client = connect()) {
            assertNotification(client);
            // A closed socket fails a write within two ticks; once dropped, a tick logs no error.
            boolean quietTick = false;
            for (int tick = 0; tick < 3 && quietTick == false; tick++) {
                int errors = ERRORS.get();
                assertNotification(client);
                // For example, a count of 2 before and 3 after means this tick still logged an
                // error, so the loop runs again.
                quietTick = ERRORS.get() == errors;
            }
            assertTrue(quietTick, "closed clients are still written to every tick");
        }
    }
}
