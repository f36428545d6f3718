/*
 * Runs a TCP server that collects client sockets and pushes each of them a short text message
 * every five seconds. The constructor starts a background thread that accepts clients into a
 * shared list, and a Swing timer whose callback writes a random number to every socket in that
 * list. Both threads synchronize on the list. A socket whose write fails is removed and closed.
 */
package network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class Server {

    public static final int PORT = 3000;

    private ServerSocket serverSocket;
    /**
     * Shared by the accept thread and the timer callback, which both lock on this list before
     * touching it.
     */
    private ArrayList<Socket> connections;

    public Server() throws IOException {
        this.serverSocket = new ServerSocket(PORT);
        Logger.getGlobal().info("Server run on "+ PORT);

        this.connections = new ArrayList<Socket>();

        // Both calls only start background work, so the constructor returns straight away.
        this.acceptConnection();
        this.sendNotification();
    }

    public void acceptConnection() {
        new Thread(() -> {
            // If accept fails, the error is printed and the loop tries again until the socket is
            // closed.
            while (serverSocket.isClosed() == false) {
                try {
                    Socket connection = this.serverSocket.accept();
                    synchronized (this.connections) {
                        this.connections.add(connection);
                    }

                    Logger.getGlobal().info("New connection");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Every 5 seconds, sends a random number to all connected clients
    public void sendNotification() {
        // The Swing timer fires its callback on the event dispatch thread and keeps repeating
        // until stopped.
        javax.swing.Timer timer = new javax.swing.Timer(5000, actionEvent -> {
            synchronized (this.connections) {
                Iterator<Socket> iterator = this.connections.iterator();
                // An explicit iterator allows removing failed sockets during the loop without a
                // ConcurrentModificationException.
                while (iterator.hasNext()) {
                    Socket connection = iterator.next();
                    try {
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                        // The cast truncates, so values run from 0 to 99; for example, 0.734
                        // becomes 73.
                        outputStream.writeUTF("Numero: " + (int)(Math.random()*100));
                    } catch (IOException e) {
                        Logger.getGlobal().severe(e.toString());
                        // The client is gone: drop and close its socket so it is not written to again.
                        iterator.remove();
                        try {
                            connection.close();
                        } catch (IOException closeException) {
                            Logger.getGlobal().severe(closeException.toString());
                        }
                    }
                }
            }
        });
        timer.start();
    }

    public static void main(String[] args) {
        try {
            // The accept thread is not a daemon, so the process keeps running after main returns.
            new Server();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
