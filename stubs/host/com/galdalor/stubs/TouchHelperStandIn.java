/*
 * Stand-in for the touch-input helper that runs beside the app on a phone and listens on
 * 127.0.0.1:25112: it reads each call the app writes (method name, parameter types, arguments, as
 * ApkIO sends them) and prints it.
 *
 * Start: java -cp target/test-classes com.galdalor.stubs.TouchHelperStandIn
 */
package com.galdalor.stubs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchHelperStandIn {
    public static final int PORT = 25112;

    public final List<String> calls = new ArrayList<>();
    private final ServerSocket server;

    public TouchHelperStandIn() throws IOException {
        server = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "touch helper stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                    while (true) {
                        String method = in.readUTF();
                        Class<?>[] types = (Class<?>[]) in.readObject();
                        Object[] args = (Object[]) in.readObject();
                        String call = method + Arrays.toString(Arrays.stream(types).map(Class::getSimpleName).toArray())
                                + " " + Arrays.toString(args);
                        synchronized (this) {
                            calls.add(call);
                        }
                        System.out.println("[touch helper] " + call);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    // the app closed its client
                }
            }
        } catch (IOException e) {
            // stopped
        }
    }

    public static void main(String[] args) throws Exception {
        new TouchHelperStandIn();
        System.out.println("[touch helper] listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
