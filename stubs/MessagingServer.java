/*
 * Stand-in for the messaging server (MessageHandlerImpl.HOST:PORT, messaging.example:9182, plain
 * TCP), for the tests and the start. It greets each connection, splits what the app writes into
 * JSON objects by their braces and records them, answers every init_req with its init_res line, and
 * writes any line its caller hands it.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagingServer implements Closeable {

    /** Every object the app wrote, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final ServerSocket serverSocket = new ServerSocket(9182);
    private final String initRes;
    private Socket socket;
    private Thread reader;

    public MessagingServer(String initRes) throws IOException {
        this.initRes = initRes;
        daemon(this::accept);
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void accept() {
        try {
            while (true) {
                Socket accepted = serverSocket.accept();
                synchronized (this) {
                    socket = accepted;
                    send("Greetings! I am ready for combat!");
                    reader = daemon(() -> read(accepted));
                }
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void read(Socket from) {
        StringBuilder object = new StringBuilder();
        int depth = 0;
        try {
            InputStream in = from.getInputStream();
            for (int c; (c = in.read()) != -1; ) {
                if (c == '{') {
                    depth++;
                }
                if (depth > 0) {
                    object.append((char) c);
                }
                if (c == '}' && --depth == 0) {
                    received.add(object.toString());
                    if (object.toString().contains("\"init_req\"")) {
                        send(initRes);
                    }
                    object.setLength(0);
                }
            }
        } catch (IOException e) {
            // the connection is gone
        }
    }

    /** Writes one line to the app's newest connection. */
    public synchronized void send(String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the stream to the app's newest connection; true when the app then closes its side. */
    public boolean drop() throws IOException, InterruptedException {
        synchronized (this) {
            socket.shutdownOutput();
        }
        return closed();
    }

    /** True when the app closes its newest connection within two seconds. */
    public boolean closed() throws InterruptedException {
        Thread connection;
        synchronized (this) {
            connection = reader;
        }
        connection.join(2000);
        return !connection.isAlive();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
