/*
 * Forwards TCP connections to this device's local ports for a remote peer reached through a
 * SendData channel. The peer's OPEN, DATA and CLOSE commands arrive through setCmd or setCmdV2.
 * OPEN starts a SocketClient thread that connects to localhost on the requested port, reports OPEN
 * back with a random remote id, and relays what it reads as DATA packets, while DATA from the peer
 * is written to the matching client's socket. Packets use ClientMessage.TcpForward when
 * CtrlCenter's protocol version is below 2 and ClientMessage20.TcpChannel otherwise.
 */
package com.galdalor.screenrecorder.ctrl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

public class TcpProxy {

    interface SendData{
        int send(byte[] buffer,int offset, int len);
    }

    public static final byte CMD_DATA = 0;
    public static final byte CMD_OPEN = 1;
    public static final byte CMD_CLOSE = 2;

    /**
     * Guarded by its own lock. It holds only clients that connected, so DATA or CLOSE for a client
     * that failed to connect is ignored.
     */
    LinkedList<SocketClient> clients = new LinkedList<SocketClient>();

    SendData io = null;
    Random random = new Random();

    /**
     * Also starts a loopback echo server on port 51234 (Test).
     */
    public TcpProxy(){
        TcpProxy.this.io = io;

        // local echo server used for testing.
        (new Test()).start();
    }

    public void setIo(SendData io){
        this.io = io;
    }

    /**
     * Clearing io first makes sendClose skip the CLOSE that each interrupted client tries to send.
     */
    public void unsetIo(){
        io = null;
        // A client removes itself from the list as it ends, so this walks a copy.
        LinkedList<SocketClient> copy;
        synchronized (clients) {
            copy = new LinkedList<SocketClient>(clients);
        }
        for (SocketClient client : copy)
            client.interrupt();
    }

    /**
     * Returns the first client with that id, or null; ids come from the peer.
     */
    SocketClient getClient(int id){
        synchronized (clients) {
            for(SocketClient client: clients){
                if (client.localid == id)
                    return client;
            }
        }
        return null;
    }

    public void setCmdV2(ClientMessage20.TcpChannel msg){
        switch (msg.cmd) {
            case CMD_OPEN:
                // The port is the first two bytes of data, masked to the unsigned range 0–65535.
                int port = Common.toShort(msg.data, 0) & 0xffff;
                new SocketClient(msg.localid, port).start();
                break;
            case CMD_DATA:
                SocketClient client = getClient(msg.localid);
                if (null != client) {
                    client.sendToTarget(msg.data, 0, msg.data.length);
                }
                break;
            case CMD_CLOSE:
                client = getClient(msg.localid);
                if (null != client) {
                    client.interrupt();
                }
                break;
        }
    }

    public void setCmd(ClientMessage.TcpForward msg){
        switch (msg.cmd) {
            case CMD_OPEN:
                new SocketClient(msg.localid,msg.value).start();
                break;
            case CMD_DATA:
                SocketClient client = getClient(msg.localid);
                if (null != client) {
                    client.sendToTarget(msg.data, 0, msg.data.length);
                }
                break;
            case CMD_CLOSE:
                client = getClient(msg.localid);
                if (null != client) {
                    client.interrupt();
                }
                break;
        }
    }

    // A packet's array is larger than the packet itself: only the packet's bytes go to the device.
    private static byte[] bytesOf(PacketBuffer packet){
        return Arrays.copyOf(packet.array(), packet.size());
    }

    /**
     * Sends nothing while io is null.
     */
    private void sendClose(int localcookie,int remoteid){
        if (null != io){
            byte[] buffer;
            if(CtrlCenter.getInstance().getProtocolVersion() < 2){
                buffer = bytesOf(new ClientMessage.TcpForward(CMD_CLOSE, localcookie, remoteid, null,0,0).toBuffer());
            }else{
                buffer = bytesOf(new ClientMessage20.TcpChannel(CMD_CLOSE, localcookie, remoteid, null,0,0).toPacket());
            }

            io.send(buffer,0,buffer.length);
        }
    }

    /**
     * Echo server bound to the loopback address that serves one connection at a time; a failed
     * read or write ends that connection and closes it.
     */
    class Test extends Thread{
        byte[] buffer = new byte[1024];
        public void run(){
            try {
                ServerSocket serverSocket = new ServerSocket(51234, 50, InetAddress.getLoopbackAddress());
                while (true) {
                    Socket socket = serverSocket.accept();
                    SGLog.msg("TEST got connect....");
                    while (null != socket){
                        try{
                            int length = socket.getInputStream().read(buffer,0,buffer.length);
                            socket.getOutputStream().write(buffer,0,length);
                        }catch (Exception e){
                            break;
                        }
                    }
                    socket.close();
                }
            } catch (IOException e) {

            }
        }
    }

    class SocketClient extends Thread {
        int localid;
        int targetPort;
        Socket socket;
        byte[] buffer = new byte[4096];
        /**
         * fQuit stops the relay loop, and waitQuit stays true until run has finished its cleanup,
         * which interrupt waits for.
         */
        boolean fQuit = false, waitQuit = true;
        /**
         * -1 until the connection succeeds and run draws a random id.
         */
        int remoteid = -1;

        SocketClient(int localid, int targetPort){
            this.localid = localid;
            this.targetPort = targetPort;
        }

        public void sendToTarget(byte[] buffer, int offset, int len){
            try {
                socket.getOutputStream().write(buffer, offset, len);
            }catch (IOException e){
                SGLog.msg("tcp proxy send failure.");
                interrupt();
            }
        }

        /**
         * Closes the socket so a blocked read in run fails, tells the peer with remoteid -1, then
         * blocks in 1 ms steps until run reports it has finished.
         */
        public void interrupt() {
            fQuit = true;
            synchronized (this){
                try {socket.close();} catch (IOException e) {}
                socket = null;
            }

            sendClose(localid, -1);
            super.interrupt();
            waitQuit();
        }

        public void waitQuit(){
            while (waitQuit){
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {}
            }
        }

        public void run(){
            try {
                // A failed connect leaves socket null, which is handled just below.
                socket = new Socket("localhost", targetPort);
            } catch (IOException e) {
                SGLog.exception(e);
            }

            if (null == socket) {
                sendClose(localid, -1);
                SGLog.msg("tcp proxy connect failure, send close.");
                return;
            }

            remoteid = random.nextInt();
            byte[] buffer;
            if (CtrlCenter.getInstance().getProtocolVersion() < 2) {
                buffer = bytesOf(new ClientMessage.TcpForward(CMD_OPEN, localid, remoteid, null,0,0).toBuffer());
            } else {
                buffer = bytesOf(new ClientMessage20.TcpChannel(CMD_OPEN, localid, remoteid, null,0,0).toPacket());
            }

            SGLog.dump("open", buffer,0,buffer.length);
            io.send(buffer,0,buffer.length);
            SGLog.msg("tcp proxy connect success.");

            // Registered only after a successful connect and the OPEN reply, so getClient finds
            // only live connections.
            synchronized (clients) {
                clients.add(this);
            }

            int readed;
            while(!fQuit){
                try {
                    // read and relay to io;
                    readed = socket.getInputStream().read(this.buffer, 0, this.buffer.length);
                    if (readed > 0){
                        if(CtrlCenter.getInstance().getProtocolVersion() < 2){
                            buffer = bytesOf(new ClientMessage.TcpForward(CMD_DATA, localid, remoteid, this.buffer,0, readed).toBuffer());
                        }else {
                            buffer = bytesOf(new ClientMessage20.TcpChannel(CMD_DATA, localid, remoteid, this.buffer,0, readed).toPacket());
                        }
                        // A send result of 0 or less ends the relay without sending CLOSE.
                        if (io.send(buffer,0,buffer.length) <= 0){
                            SGLog.msg("tcp proxy send data to device failure.");
                            break;
                        }
                    }else{
                        // End of stream from the local service; the peer is told with both ids.
                        SGLog.msg("tcp proxy read data from socket failure.");
                        sendClose(localid, remoteid);
                        break;
                    }
                }catch (Exception e){
                    // This also catches the error from reading a socket that interrupt has closed.
                    break;
                }
            }

            synchronized (this){
                if (null!=socket) {
                    try {socket.close();} catch (IOException e) {}
                }
            }

            // Removing itself and then clearing waitQuit releases any interrupt call still waiting
            // in waitQuit.
            synchronized (clients){
                clients.remove(this);
            }

            waitQuit = false;
        }
    }
}
