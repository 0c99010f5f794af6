/*
 * Keeps one TCP connection to a fixed host and port and routes the server's line-based JSON
 * commands to two listener interfaces. The constructor starts SocketThread, which resolves the
 * host, opens the socket, stores both streams in fields, starts ListenThread and writes an init
 * request. ListenThread passes each line to handleLine: it answers pings with a pong, hands
 * init_res to the init listener and play_req to the play listener, and collects other lines.
 * Connection failures reach both listeners through handleNetworkError, and the volatile read flag
 * shared with close() tells a deliberate close apart from a lost connection.
 */
package hu.selvilin.babylon;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandlerImpl implements MessageHandler {
    /**
     * Receives the parsed init_res object, or a failure; both calls come from the socket or listen
     * thread, not the thread that built this object.
     */
    interface OnInitListener {
        void OnInit(JSONObject json);
        void OnNetworkError();
    }

    /**
     * OnPlayRequest comes from the listen thread, or from playTerminated on whichever thread calls
     * it.
     */
    interface OnPlayRequestListener {
        void OnPlayRequest(JSONObject json);
        void OnNetworkError();
    }

    private OnInitListener initListener;
    private OnPlayRequestListener playRequestListener;
    private static final String HOST = "messaging.example";
    private static final int PORT = 9182;
    private static final String LOG_TAG = "MessageHandler";
    private static final String INITREQ = "{\"command\":\"init_req\"}";
    private static final String PONG = "{\"command\":\"pong\"}";
    /**
     * Format for the acknowledgement; with id 7 it gives {"command":"play_res","id":7}.
     */
    private static final String PLAYACK = "{\"command\":\"play_res\",\"id\":%d}";
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Bound to the Looper of the thread that constructs this object, so init() runs its write on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Volatile because close() writes it on one thread while ListenThread reads it on another.
     */
    private volatile boolean read  = true;
    /**
     * Set only when a play_req arrives while a play listener is registered, and replayed by
     * playTerminated.
     */
    private JSONObject lastPlayingCommand = null;

    public MessageHandlerImpl(OnInitListener listener) {
        super();
        initListener = listener;
        // The socket and streams stay null until this thread connects, which is why the send
        // methods check outputStream for null.
        new Thread(new SocketThread()).start();

    }

    @Override
    public void init() {
        // If the socket thread has not yet set outputStream when this runs, nothing is sent;
        // SocketThread writes its own init request once connected.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendInitRequest();
            }
        });
    }
    private void sendInitRequest() {
        if (outputStream != null) {
            try {
                outputStream.write(INITREQ.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendPlayAck(int id) {
        Log.d("QBA", String.format("sendPlayAck(%s);", id));
        // Without a connection the ack is dropped, and write errors are only printed.
        if (outputStream != null) {
            try {
                outputStream.write(String.format(PLAYACK, id).getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        // Clears the flag, then closes the socket so that the listen thread's blocked read ends.
        read = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setPlayRequestListener(OnPlayRequestListener listener) {
        playRequestListener = listener;
    }

    @Override
    public void playTerminated() {
        Log.d(LOG_TAG, "playTerminated");
        // Hands the most recent play request to the current listener again; if none has arrived,
        // nothing happens.
        if (lastPlayingCommand != null) {
            Log.d(LOG_TAG, "lastPlayingCommand != null");
            if (playRequestListener != null) {
                Log.d(LOG_TAG, "playRequestListener != null");
                playRequestListener.OnPlayRequest(lastPlayingCommand);
            }
        }
    }

    class SocketThread implements Runnable {
        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(HOST);
                Log.d(LOG_TAG, serverAddr.getHostAddress());
                // Blocks this background thread until the connection succeeds or fails.
                socket = new Socket(serverAddr, PORT);
                Log.d(LOG_TAG, "Socket created: " + socket.getLocalAddress());
                inputStream = socket.getInputStream();

                outputStream = socket.getOutputStream();

                // ListenThread reads the inputStream and outputStream fields, so both must be
                // assigned before it starts.
                new Thread(new ListenThread()).start();

                outputStream.write(INITREQ.getBytes());
            } catch (Exception e) {
                Log.d(LOG_TAG, e.getMessage());
                handleNetworkError();
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the builder with unrecognized lines appended; the greeting line and every recognized
     * command are consumed without being added.
     */
    private StringBuilder handleLine(OutputStream outputStream, StringBuilder total, String line) throws IOException {
        Log.d(LOG_TAG, "line: " + line);
        if (!line.equals("Greetings! I am ready for combat!")) {
            try {
                JSONObject jsonObject = new JSONObject(line);
                String command = jsonObject.getString("command");
                // Matching uses contains and the first match wins, so a command containing "ping"
                // is always answered with a pong.
                if (command.contains("ping")) {
                    outputStream.write(PONG.getBytes());
                } else if (command.contains("init_res")) {
                    Log.d(LOG_TAG, "OnInit");
                    if (initListener != null) {
                        initListener.OnInit(jsonObject);
                    }
                } else if (command.contains("play_req")) {
                    Log.d(LOG_TAG, "OnPlayReq");
                    // With no listener registered, the request is dropped and lastPlayingCommand
                    // keeps its older value.
                    if (playRequestListener != null) {
                        lastPlayingCommand = jsonObject;
                        playRequestListener.OnPlayRequest(jsonObject);
                    }
                } else {
                    total = total.append(line);
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG,"unknown line: " + line + " exception: " + e.getMessage());
                e.printStackTrace();
                total = total.append(line);
            }
        }
        return total;
    }

    /**
     * Only logs the text collected since the reader was created.
     */
    private void handleMessage(OutputStream outputStream, String  message) {
        Log.d(LOG_TAG, "handleMessage: " + message);
    }

    /**
     * Each listener is called on whichever thread hit the error.
     */
    private void handleNetworkError() {
        if (initListener != null) {
            initListener.OnNetworkError();
        }
        if (playRequestListener != null) {
            playRequestListener.OnNetworkError();
        }
    }

    class ListenThread implements Runnable {

        @Override
        public void run() {
            Log.d(LOG_TAG, "Start reading");

            try {
                // readLine returns null at end of stream. Unless close() cleared the flag, the server
                // has closed the connection, and reading stops.
                while (read) {
                    // A new reader on each pass; the inner loop ends only when readLine reaches
                    // end of stream.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder total = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        total = handleLine(outputStream, total, line);
                    }
                    handleMessage(outputStream, total.toString());
                    // The EOFException is caught below, so a server-side close reaches the
                    // listeners as a network error.
                    if (read) {
                        throw new EOFException("connection closed by the server");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A lost connection is reported to the listeners, unless close() ended it.
                if (read) {
                    handleNetworkError();
                }
            }

            // The streams are closed whether reading ended normally or with an error.
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
