package network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ServerTest {

    @BeforeAll
    public static void startServer() {
        Server.main(new String[0]);
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket("localhost", Server.PORT);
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
    public void closedClientDoesNotStopTheOthers() throws IOException {
        connect().close();
        try (Socket client = connect()) {
            assertNotification(client);
            assertNotification(client);
        }
    }
}
