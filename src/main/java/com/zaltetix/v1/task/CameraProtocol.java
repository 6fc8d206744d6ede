/*
 * Reads the key=value text that the camera sends over UDP, where each value runs from its key to
 * the next newline. A checksum covers everything before CHKSUM=, and a ticket/time pair, held in
 * static fields across calls, tells a fresh packet from a repeat. In the sniffer, checkTicket runs
 * only on packets that pass the checksum.
 */
package com.zaltetix.v1.task;

import java.net.DatagramPacket;

public class CameraProtocol {
    enum ParseStatus {
        /**
         * BAD means the ticket or time field was missing or not a number, and the stored pair is
         * left unchanged.
         */
        OLD, NEW, BAD
    }

    /**
     * Holds the last accepted pair; the sniffer sets both to -1 before it listens, so its first
     * valid packet counts as new.
     */
    protected static int lastTicket;
    protected static long lastTime;

    /**
     * 检测校验和
     *
     * @return 0 OK ; 1 ERROR; X NUMBER
     */
    protected static int verifyChecksum(String data) {
        // Subtracts every char code before CHKSUM= from the number after it, so 0 means a match:
        // "AB" followed by CHKSUM=131 gives 131 - 65 - 66 = 0. A missing marker or a non-numeric
        // value yields 1.
        int sum = 0;
        try {
            String[] sArray = data.split("CHKSUM=");
            sum = Integer.parseInt(sArray[1]);
            char[] chars = sArray[0].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                sum = sum - chars[i];
            }
        } catch (Exception e) {
            sum = 1;
        }
        return sum;
    }

    public static String parseIp(String data) {
        String ip = null;
        try {
            // Takes the text after the first IP= up to the next newline; an absent key throws
            // inside and leaves null, as in the other parse methods.
            String[] sArray = data.split("IP=");
            ip = sArray[1].split("\n")[0];
        } catch (Exception e) {
        }
        return ip;
    }

    public static String parseUiMode(String data) {
        String uiMode = null;
        try {
            String[] sArray = data.split("UIMode=");
            uiMode = sArray[1].split("\n")[0];
        } catch (Exception e) {
        }
        return uiMode;
    }

    public static String parseRecording(String data) {
        String recording = null;
        try {
            String[] sArray = data.split("Recording=");
            recording = sArray[1].split("\n")[0];
        } catch (Exception e) {
        }
        return recording;
    }

    public static String parseVrCapFn(String data) {
        String fn = null;
        try {
            String[] sArray = data.split("VRCapFn=");
            fn = sArray[1].split("\n")[0];
        } catch (Exception e) {
        }
        return fn;
    }

    protected static ParseStatus checkTicket(String data) {
        ParseStatus status = ParseStatus.OLD;
        try {
            String[] sArray = data.split("ticket=");
            int ticket = Integer.parseInt(sArray[1].split("\n")[0]);

            String[] tArray = data.split("time=");
            long time = Long.parseLong(tArray[1].split("\n")[0]);

            // A packet is new when either value changed.
            if (lastTicket != ticket || lastTime != time) {
                lastTicket = ticket;
                lastTime = time;
                status = ParseStatus.NEW;
            }

        } catch (Exception e) {
            status = ParseStatus.BAD;
        }
        return status;
    }

    static String toText(DatagramPacket packet) {
        // Decodes only the received length of the reused buffer, with the platform default
        // charset.
        return new String(packet.getData(), 0, packet.getLength());
    }
}
