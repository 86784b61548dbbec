/*
 * Runs a TCP server thread on port 28329 that serves one client session at a time and acts as
 * CtrlCenter's I/O channel for it. In run, accept waits for a connection, re-announcing itself
 * through Discovery while idle. An 8-byte handshake then names the session type, the thread
 * registers itself with CtrlCenter and closes the listener, and readLooper splits the incoming
 * stream into length-prefixed frames for ctrlCenter.dataDeliver. Other threads send replies
 * through ioSend and share clientSocket and sessionType with the receive thread, taking the object
 * lock when clearing them. After a session ends, the next accept reopens the listener, and the
 * cycle repeats until interrupt sets fQuit.
 */
package com.galdalor.screenrecorder.ctrl;

import android.os.Looper;

import com.galdalor.screenrecorder.bean.MirrorStateLiveData;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NetHelper extends Thread implements CtrlCenter.IOTranslationIfc {

    /**
     * Checked by run and readLooper; volatile so a flag set by interrupt on another thread is seen
     * without locking.
     */
    private volatile boolean fQuit = false;

    private CtrlCenter ctrlCenter = null;
    private ServerSocket serverSocket;
    private CtrlCenter.IOType sessionType = null;
    /**
     * Set once a handshake succeeds; ioSend and getLocalAddress read it from other threads.
     */
    private Socket clientSocket = null;

    public NetHelper(CtrlCenter ctrlCenter) {
        this.ctrlCenter = ctrlCenter;
    }

    /**
     * The flag is only checked between accepts and between reads, so a running session stops once
     * its current blocking read returns.
     */
    public void interrupt(){
        super.interrupt();
        fQuit = true;
    }

    /**
     * Any exception from close, including a null socket, is swallowed, so this can be called with
     * no session.
     */
    private void closeClientSocket() {
        try {clientSocket.close();} catch (Exception e) {}
        sessionType = null;
        clientSocket = null;
    }

    private void closeServerSocket() {
        try {serverSocket.close();} catch (Exception e) {}
        serverSocket = null;
    }

    /**
     * The 2-second accept timeout makes accept return regularly, so the Discovery broadcast
     * repeats while no client is connected.
     */
    private boolean openServerSocket() {
        try {
            serverSocket = new ServerSocket(28329);
            serverSocket.setReuseAddress(true);
            serverSocket.setSoTimeout(2000);
            Discovery.getInstance().sendBroadCast();
            return true;
        } catch (IOException e) {
            SGLog.exception(e);
            return false;
        }
    }

    /**
     * Returns a socket or null. Null covers a timeout, which also sends a fresh broadcast if no
     * client is attached, and an accept error, which closes the listener so the next call reopens
     * it. The reopen path itself never accepts in the same call. run sleeps 2 s after each null.
     */
    private Socket accept() {
        Socket socket = null;
        try {
            if (serverSocket != null) {
                try {
                    return socket = serverSocket.accept();
                } catch (SocketTimeoutException e) {
                    if (clientSocket == null) {
                        Discovery.getInstance().sendBroadCast();
                    }
                } catch (IOException e) {
                    SGLog.exception(e);
                    closeServerSocket();
                }
            } else {
                SGLog.msg("serversocket is null");
                if (!openServerSocket()) {
                    Thread.sleep(200);
                }
            }
        } catch (InterruptedException e) {}
        return socket == null ? null : socket;
    }

    synchronized public String getLocalAddress() {
        if (clientSocket != null)
            return clientSocket.getLocalAddress().getHostAddress();
        else
            return null;
    }

    /**
     * Reads up to 8 bytes, echoes them back, and maps the text to the IOType constant of exactly
     * that name. A name matching no constant makes valueOf throw, and a silent client hits the 3.5
     * s read timeout set by run; both, like an immediate end of stream, yield TYPE_UNKNOWN.
     */
    private CtrlCenter.IOType getSessionType(Socket socket) {
        byte buffer[] = new byte[8];
        try {
            if (socket.getInputStream().read(buffer, 0, 8) > 0) {
                String sign = new String(buffer, 0, 8, "utf-8");
                socket.getOutputStream().write(buffer);
                socket.getOutputStream().flush();
                return CtrlCenter.IOType.valueOf(sign);
            }
        } catch (Exception e) {
            SGLog.exception(e);
            SGLog.msg("error session type.");
            SGLog.dump("session type", buffer, 0, 8);
        }
        return CtrlCenter.IOType.TYPE_UNKNOWN;
    }

    /**
     * Each frame starts with a 4-byte length that counts the whole frame, header included, since
     * exactly len bytes from the start are delivered and dropped.
     */
    private void readLooper(Socket socket) {
        // Lengths above this 100 KiB size are rejected below, so one buffer always has room for a
        // whole frame.
        final int length = 1024 * 100;
        int offset = 0, ret;
        byte[] buffer = new byte[length];
        try {
            //intput loop
            while (!fQuit) {
                // For non-ADB sessions the 3.5 s read timeout still applies, so a client silent
                // that long throws SocketTimeoutException here and ends the session; heartbeats
                // keep it alive.
                ret = socket.getInputStream().read(buffer, offset, buffer.length - offset);
                SGLog.msg("##recv ret:" + ret);
                if (ret < 0) {
                    SGLog.msg("CtrlCenter: client exit.");
                    break;
                }
                offset += ret;
                while (offset >= 4) {
                    int len = Common.toInt(buffer, 0);
                    SGLog.msg("###offset:" + offset + ",len==" + len);

                    // A bad length leaves no way to find the next frame, so the session ends
                    // through the catch below.
                    if (len < 0 || len > length) {
                        throw new RuntimeException("invalid packet len:" + len);
                    }

                    // Heartbeat: a zero length is answered by echoing its four bytes and is not
                    // delivered.
                    if (len == 0) {
                        socket.getOutputStream().write(buffer, 0, 4);
                        offset -= 4;
                        // drop the heartbeat from the front of the buffer.
                        System.arraycopy(buffer, 4, buffer, 0, offset);
                        SGLog.msg("heartbeat package......");
                        continue;
                    }

                    // Example: offset 10 with len 6 delivers bytes 0–5, leaves offset 4, and moves
                    // bytes 6–9 to the front of a fresh array, so the shift never writes into the
                    // array just handed to dataDeliver.
                    if (offset >= len) {
                        SGLog.msg("recv data len: "+len);
                        ctrlCenter.dataDeliver(buffer,0,len);

                        // shift buffer.
                        offset -= len;
                        if (offset>0){
                            byte newbuffer[] = new byte[length];
                            System.arraycopy(buffer,len,newbuffer,0,offset);
                            buffer = newbuffer;
                        }else if (offset<0){
                            throw new RuntimeException("remain<0? remain:" + offset);
                        }

                    }else {
                        // Only part of a frame is here; read more before parsing again.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            SGLog.exception(e);
        }
        SGLog.msg("receiver task exit.");
    }

    @Override
    public void run() {
        // Gives this thread a Looper so Android handlers can be bound to it; the end of run shuts
        // it down.
        Looper.prepare();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        fQuit = false;

        while(!fQuit) {
            Socket socket = accept();
            if (socket == null) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
                continue;
            }

            SGLog.msg("got a socket.");

            try {
                // Bounds the handshake read and, for all but ADB sessions, every later read too.
                socket.setSoTimeout(3500);
                CtrlCenter.IOType sessionType = getSessionType(socket);
                if (sessionType == CtrlCenter.IOType.TYPE_UNKNOWN) {
                    throw new Exception("unknown session type");
                }

                this.sessionType = sessionType;
                clientSocket = socket;

                if (this.sessionType == CtrlCenter.IOType.TYPE_ADB) {
                    SGLog.msg("adb connection close timeout setting.");
                    // Zero means no timeout, so an ADB link may stay silent indefinitely.
                    socket.setSoTimeout(0);
                }

                SGLog.msg("#setIO. type:" + this.sessionType);

                ctrlCenter.registerIOTranslationIfc(this.sessionType,this);

                // One session at a time: the listener stays closed until the session ends, and
                // accept then reopens it and broadcasts again.
                serverSocket.close();
                serverSocket = null;

                readLooper(socket);

            } catch (Exception e) {
                SGLog.exception(e);
                // A socket that never became the client is not closed below.
                try {socket.close();} catch (IOException e1) {}
            }

            // The lock keeps this cleanup from racing ioSend's own close of clientSocket.
            // sessionType is set just before registration, so it marks that unregistering is due.
            synchronized (this) {
                // The link is gone: the home screen shows disconnected, as on USB.
                if (this.sessionType!=null) {
                    MirrorStateLiveData.getInstance().sendState(MirrorStateLiveData.DEVICE_DISCONNCET);
                    ctrlCenter.unregisterIOTranslationIfc();
                }
                if (clientSocket!=null)
                    closeClientSocket();
            }
        }

        // Both closes tolerate a null socket.
        synchronized (this) {
            closeServerSocket();
            closeClientSocket();
        }

        // Runs what is still queued for this thread, then lets it end.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

    /**
     * Returns length after a full write, 0 with no session, and -1 after a write failure. On
     * failure the client is closed under the lock, which also makes the receive thread's blocked
     * read fail, so run ends the session.
     */
    @Override
    public int ioSend(byte[] buffer, int offset, int length) {
        try{
            // The receive thread may close and drop the client at any time.
            Socket socket = clientSocket;
            if (null != socket){
                socket.getOutputStream().write(buffer, offset, length);
                return length;
            }else {
                SGLog.msg("can't send, io is not ready yet");
                return 0;
            }
        }catch (Exception e) {
            SGLog.exception(e);
            synchronized (this) {
                if (null != clientSocket) {
                    try {clientSocket.close();} catch (IOException e1) {}
                    clientSocket = null;
                }
            }

            return -1;
        }
    }
}
