/*
 * Turns calls on an IOInterface into messages sent over a loopback TCP socket. newClientInstance
 * opens the connection and wraps this handler in a dynamic proxy. Each proxy call then reaches
 * invoke, which writes the method name, parameter types and arguments to the shared object stream.
 * Nothing is read back, and deleteClient closes the socket and streams.
 */
package com.galdalor.sagevt;

import com.galdalor.screenrecorder.ctrl.SGLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ApkIO implements InvocationHandler {
	private Socket socket = null;
    private ObjectOutputStream output = null;
    private ObjectInputStream input = null;

    public ApkIO() {
        super();
    }

    /**
     * Returns 0 once connected and the object stream is open, or -1 on any IOException; each call
     * replaces the previous socket.
     */
    private int connect() {
        socket = new Socket();
        int ret = -1;
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", 25112));
            SGLog.msg("adb io connect success");
            output = new ObjectOutputStream(this.socket.getOutputStream());
            // Write-only channel: the input side is never read
            socket.shutdownInput();
            ret = 0;
        } catch (IOException e) {
            SGLog.msg(e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each close sits in its own try, so one failure does not skip the rest; always returns 0.
     */
    public int deleteClient() {
        try {
            this.socket.close();
        } catch (Exception e) {

        }
        try {
            this.output.close();
        } catch (Exception e) {

        }
        try {
            this.input.close();
        } catch (Exception e) {

        }
        return 0;
    }

    public IOInterface newClientInstance() {

        if(connect() == 0)
            return (IOInterface) Proxy.newProxyInstance(IOInterface.class.getClassLoader(), new Class[]{IOInterface.class}, this);
        return null;
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        int ret = 0;

        try{
            output.writeUTF(method.getName());
            output.writeObject(method.getParameterTypes());
            output.writeObject(args);
        }catch (IOException e) {
            SGLog.msg("IOException e:" + e.toString());
            return -2;
        }
        return ret;
    }
}
