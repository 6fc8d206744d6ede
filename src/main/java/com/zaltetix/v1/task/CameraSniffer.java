/*
 * Listens for UDP datagrams on port 49142 on all interfaces from one background thread, and passes
 * camera status text on as a local broadcast with action com.zaltetix.v1.camera.sniffer and the
 * text in the data extra. A packet must pass CameraProtocol's checksum and then carry a
 * ticket/time pair that differs from the last one; damaged packets and repeats are only logged.
 * The thread reopens its socket after a failure, waiting 30 seconds between attempts. start and
 * stop manage the single thread, while openSocket and shutdown share the one socket field.
 */
package com.zaltetix.v1.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mibetro.midrive.base.utils.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CameraSniffer {

    /**
     * Built once from the application context, so the instance holds no activity.
     */
    private static CameraSniffer instance;

    private Context context;
    private final String address = "0.0.0.0";
    private final int port = 49142;

    private SnifferThread listenerThread;
    private DatagramSocket socket = null;
    /**
     * Datagrams longer than 4096 bytes are cut to this size; the same buffer and packet serve
     * every receive.
     */
    private byte[] buffer = new byte[4096];

    private DatagramPacket packet;

    public static CameraSniffer getInstance(Context context) {
        if (instance == null) {
            instance = new CameraSniffer(context.getApplicationContext());
        }
        return instance;
    }

    public CameraSniffer(Context context) {
        this.context = context;
        packet = new DatagramPacket(buffer, buffer.length);
    }

    public void start() {
        if (listenerThread == null) {
            listenerThread = new SnifferThread();
            listenerThread.start();
        }
    }

    /**
     * Needs start to have run first, as it calls shutdown on the thread field.
     */
    public void stop() {
        Logger.info("CameraSniffer", "CameraSniffer finalize!");
        listenerThread.shutdown();
        listenerThread = null;
        if (socket != null) {
            socket.disconnect();
            socket.close();
        }
        socket = null;

    }

    /**
     * Closes any previous socket before binding a new one, so a retry never holds two. The 500 ms
     * receive timeout lets the read loop recheck running. On failure it returns false and leaves
     * socket null.
     */
    public boolean openSocket(){
        boolean isSuccessful = true;
        try {
            if (socket != null) {
                socket.disconnect();
                socket.close();
                socket = null;
            }
            socket = new DatagramSocket(port, InetAddress.getByName(address));
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            Logger.debug("CameraSniffer", "===Create DatagramSocket Successfully!");
        } catch (IOException e1) {
            Logger.debug("CameraSniffer", "===Create DatagramSocket Failed!");
            e1.printStackTrace();
            try {
                if (socket != null) {
                    socket.disconnect();
                    socket.close();
                    socket = null;
                }
            } catch (Exception e2) {
            }
            isSuccessful = false;
        }

        return isSuccessful;
    }

    public class SnifferThread extends Thread {

        /**
         * Volatile so that a stop from another thread is seen by both loops at their next check.
         */
        public volatile boolean running = true;

        public void shutdown() {

            this.running = false;

            if (socket != null) {
                socket.disconnect();
                socket.close();
            }
            socket = null;

            // The interrupt cuts short a 30-second retry sleep so the thread can end promptly.
            this.interrupt();
        }

        @Override
        public void run() {
            CameraProtocol.lastTicket = -1;
            CameraProtocol.lastTime = -1;

            while (this.running) {
                if (!openSocket()) {
                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    continue;
                }
                // stop() may have run while the socket was opening and closed none; close this one.
                if (!this.running && socket != null) {
                    socket.close();
                }
                try {
                    while (this.running) {
                        // A 500 ms timeout throws SocketTimeoutException, an
                        // InterruptedIOException, which is ignored so the loop rechecks running.
                        // Other errors, such as the socket being closed by shutdown, leave the
                        // inner loop.
                        try {
                            // receive shrinks the packet length to the size of the last datagram,
                            // so it is widened again before each read.
                            packet.setLength(buffer.length);
                            socket.receive(packet);

                            final String content = CameraProtocol.toText(packet);
                            Logger.debug("CameraSniffer", "== GET DATA");

                            if (CameraProtocol.verifyChecksum(content) == 0) {
                                if (CameraProtocol.checkTicket(content) == CameraProtocol.ParseStatus.NEW) {
                                    Logger.debug("CameraSniffer", "== UPDATE");
                                    broadcast(content);
                                } else {
                                    Logger.debug("CameraSniffer", "== OLD");
                                    Logger.info("CameraSniffer", content);
                                }
                            } else {
                                Logger.debug("CameraSniffer",
                                        "Check sum Error or Data Lost!!!");
                                Logger.info("CameraSniffer", content);
                            }

                        } catch (InterruptedIOException e1) {

                        }
                    }

                } catch (Exception e1) {
                    // Waits 30 seconds before reopening the socket unless shutdown interrupts the
                    // sleep; the outer loop then ends if running is false.
                    e1.printStackTrace();
                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    continue;
                }

            }
        }

        public void broadcast(String msg) {
            // Drops messages once shutdown has run.
            if (this.running) {
                final Intent intent = new Intent("com.zaltetix.v1.camera.sniffer");
                intent.putExtra("data", msg);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
