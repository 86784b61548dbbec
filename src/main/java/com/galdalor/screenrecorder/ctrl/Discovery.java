/*
 * Announces this device on local networks by sending a UDP broadcast text message on port 56662 to
 * each suitable interface. getInstance lazily creates one shared instance, whose random UUID
 * identifies the sender in every announcement. sendBroadCast keeps one socket across calls and
 * drops it after a failed send, so the next send opens a fresh one.
 */
package com.galdalor.screenrecorder.ctrl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class Discovery {

    private static Discovery instance = null;
    /**
     * Fixed for the life of the instance, so repeated broadcasts carry the same id.
     */
    private UUID uuid;
    private static int port = 56662;
    private DatagramSocket socket = null;

    private Discovery()
    {
        uuid = UUID.randomUUID();
    }

    public static Discovery getInstance()
    {
        // Created on the first call; later calls return the same object.
        if(instance == null) {
            instance = new Discovery();
            SGLog.msg("Start discovery service.");
        }

        return instance;
    }

    public void sendBroadCast()
    {
        try {

            if (socket == null) {
                socket = new DatagramSocket();
            }
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (interfaceAddress.getAddress().isSiteLocalAddress()) {
                        // Only site-local addresses with a prefix of 25 bits or fewer are used,
                        // e.g. a /24 network is announced and a /26 is skipped.
                        if (interfaceAddress.getNetworkPrefixLength() > 25) {
                            // Suffix is too small, it's impractical
                        } else {
                            InetAddress broadcast = interfaceAddress.getBroadcast();
                            String attach = "{\"devicetype\":\"android-mirroring-capture\"}";
                            // The message is comma-separated key=value text ending in a JSON
                            // attachment, sent as UTF-8.
                            String broadCastMSG = "mt=br,ver=1,id=" + uuid.toString() + ",attach=" + attach;
                            byte[] data = broadCastMSG.getBytes("utf-8");
                            DatagramPacket packet = new DatagramPacket(data, 0, data.length, broadcast, port);
                            try {
                                if (socket == null) {
                                    socket = new DatagramSocket();
                                }
                                socket.send(packet);
                            } catch (Exception e) {
                                SGLog.exception(e);
                                // The next interface's send opens a new socket.
                                if(socket != null) {
                                    socket.close();
                                    socket = null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached for errors outside a single send, such as listing interfaces or opening the
            // first socket, which end the pass for all remaining interfaces.
            SGLog.exception(e);
        }
    }
}
