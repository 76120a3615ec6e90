/*
 * Lazily creates one shared sender that passes each packet's bytes, size, type and timestamp to
 * the native RTMP send call, one caller at a time.
 */
package com.selsatix.vjesmobile.utils;

import com.example.vjrcmobile.jni.LibChatNative;
import com.selsatix.vjesmobile.entity.RTMPPacketData;

/**
 * 将包发送至服务器
 */
public class SendPacketMessage {
    private static SendPacketMessage sendPacketMessage;

    private SendPacketMessage() {}

    public static synchronized SendPacketMessage getInstanse() {
        if (sendPacketMessage == null) {
            sendPacketMessage = new SendPacketMessage();
        }
        return sendPacketMessage;
    }

    /**
     * Returns -1 for a null packet without calling native code, otherwise whatever the native call
     * returns.
     */
    public synchronized int sendpacketMessage(RTMPPacketData packetData) {
        int code = -1;
        if (packetData != null) {
            code = LibChatNative.rtmpsendPacket(packetData.getData(),
                    packetData.getSize(), packetData.getType(), packetData.getTimestamp());
        }
        return code;
    }
}
