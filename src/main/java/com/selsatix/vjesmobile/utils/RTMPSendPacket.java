/*
 * Turns encoded audio frames and H.264 video buffers into RTMP message bodies and queues them for
 * sending. WriteAudio builds a four-byte audio config packet on its first call only and prefixes
 * every later frame with two tag bytes. WriteVideo reads the NAL type after a four-byte start
 * code: SPS/PPS buffers go to WriteSPSandPPS and all other buffers go to Write. Both queues come
 * from the caller; regular audio frames and every video packet displace the oldest entry when
 * their queue is full. setAudioEncoderInfo must run before the first WriteAudio, because the audio
 * config is built once from the sample and channel fields.
 */
package com.selsatix.vjesmobile.utils;

import android.util.Log;

import com.selsatix.vjesmobile.entity.RTMPPacketData;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 打包RTMP包
 */
public class RTMPSendPacket {
    private final String TAG = "RTMPSendPacket";
    /**
     * Starts at 1 and grows with each SPS/PPS buffer, so a buffer that begins with a PPS counts as
     * config only while no config has been written yet.
     */
    private int count = 1;
    private LinkedBlockingQueue<RTMPPacketData> packageVideoQueue = null;
    private LinkedBlockingQueue<RTMPPacketData> packageAudioQueue = null;
    /**
     * Cleared on the first WriteAudio call, so the audio config packet is produced once per
     * instance.
     */
    private boolean isfistaudio = true;
    /**
     * Holders owned by the caller and filled in place: fistVideo is rewritten on each config
     * buffer, fistAudio only on the first audio call.
     */
    private RTMPPacketData fistVideo;
    private RTMPPacketData fistAudio;
    public RTMPSendPacket(LinkedBlockingQueue<RTMPPacketData> videoqueue, LinkedBlockingQueue<RTMPPacketData> audioqueue, RTMPPacketData fistvideo, RTMPPacketData fistaudio) {
        this.packageVideoQueue = videoqueue;
        this.packageAudioQueue = audioqueue;
        this.fistVideo = fistvideo;
        this.fistAudio = fistaudio;
    }
    public void WriteAudio(byte[] data, long timesUS) {
        if (isfistaudio) {
            isfistaudio = false;
            // The config is a 16-bit string made of five fixed bits, the sample index and the
            // channel count each left-padded to four bits, then three zero bits. With the
            // defaults, sample 4 and channel 2 give 00010 0100 0010 000, which splits into high
            // byte 0x12 and low byte 0x10.
            String sampleStr = Integer.toBinaryString(sample);
            String channelStr = Integer.toBinaryString(channel);
            StringBuilder builder = new StringBuilder();
            builder.append("00010");
            for (int i = 0; i < 4 - sampleStr.length(); i++) {
                builder.append("0");
            }
            builder.append(sampleStr);
            for (int i = 0; i < 4 - channelStr.length(); i++) {
                builder.append("0");
            }
            builder.append(channelStr);
            builder.append("000");
            String bits = builder.toString();
            String highBits = bits.substring(0, 8);
            String lowBits = bits.substring(8);
            int highByte = Integer.parseInt(highBits, 2);
            int lowByte = Integer.parseInt(lowBits, 2);
            byte[] audiodata = new byte[]{(byte) 0xaf, 0x00, (byte) (highByte & 0xff), (byte) (lowByte & 0xff)};
            // The same bytes go into a new queued packet and into the fistAudio holder; type 8 is
            // the RTMP audio message type.
            RTMPPacketData packageData = new RTMPPacketData(audiodata, 4, 8, (int) timesUS);
            fistAudio.setData(audiodata);
            fistAudio.setSize(4);
            fistAudio.setType(8);
            fistAudio.setTimestamp((int) timesUS);
            boolean full = packageAudioQueue.offer(packageData);
            if (!full) {
                packageAudioQueue.offer(packageData);
            }
            return;
        }
        // Later frames get the two bytes 0xaf 0x01 in front of the raw frame, so a 100-byte frame
        // becomes a 102-byte packet; the config packet uses 0x00 as its second byte instead.
        long datasize = data.length + 2;
        byte[] tagdata = new byte[2];
        tagdata[0] = (byte) 0xaf;
        tagdata[1] = (byte) 0x01;
        byte[] audiodata = new byte[(int) datasize];
        System.arraycopy(tagdata, 0, audiodata, 0, tagdata.length);
        System.arraycopy(data, 0, audiodata, tagdata.length, data.length);

        // The long timestamp is narrowed to int, so values outside the int range wrap.
        RTMPPacketData packageData = new RTMPPacketData(audiodata, (int) datasize, 8, (int) timesUS);
        boolean full = packageAudioQueue.offer(packageData);
        if (!full) {//队列满了则把第一个取出扔掉
            packageAudioQueue.poll();
            packageAudioQueue.offer(packageData);
        }
    }
    public void WriteVideo(byte[] data, long timesUS) {
        // data[4] & 0x1F is the H.264 NAL unit type of the byte after a four-byte start code: 7 is
        // an SPS, 8 a PPS, 5 an IDR slice. data must hold at least five bytes. Once a config has
        // been written, later PPS buffers fall through to the non-IDR branch.
        if (((data[4] & 0x1F) == 7) || ((data[4] & 0x1F) == 8 && count == 1)) {
            WriteSPSandPPS(data, timesUS);
            count++;
        } else {
            if ((data[4] & 0x1F) == 5) {
                //写关键帧
                long dataLen = data.length - 4;
                // The nine-byte header is 0x17, 0x01, a three-byte zero composition time, then the
                // NAL length in big-endian order. A 1004-byte buffer gives dataLen 1000, written
                // as 00 00 03 E8, in place of the four dropped start-code bytes.
                byte[] tagDataheader = new byte[9];
                tagDataheader[0] = (byte) Integer.parseInt("00010111", 2); //0x17;
                tagDataheader[1] = 0x01;
                tagDataheader[2] = 0x00;
                tagDataheader[3] = 0x00;
                tagDataheader[4] = 0x00;
                tagDataheader[5] = (byte) ((dataLen >> 24) & 0xff);
                tagDataheader[6] = (byte) ((dataLen >> 16) & 0xff);
                tagDataheader[7] = (byte) ((dataLen >> 8) & 0xff);
                tagDataheader[8] = (byte) ((dataLen) & 0xff);
                Write(data, 4, dataLen, timesUS, tagDataheader);
            } else {
                // Every NAL type other than 5 takes this path with 0x27 as the first byte.
                long dataLen = data.length - 4;
                byte[] tagDataheader = new byte[9];
                tagDataheader[0] = (byte) Integer.parseInt("00100111", 2); //0x27;
                tagDataheader[1] = 0x01;
                tagDataheader[2] = 0;
                tagDataheader[3] = 0;
                tagDataheader[4] = 0;
                tagDataheader[5] = (byte) ((dataLen >> 24) & 0xff);
                tagDataheader[6] = (byte) ((dataLen >> 16) & 0xff);
                tagDataheader[7] = (byte) ((dataLen >> 8) & 0xff);
                tagDataheader[8] = (byte) (dataLen & 0xff);
                Write(data, 4, dataLen, timesUS, tagDataheader);
            }
        }
    }
    /**
     * Concatenates tagData with dataLen bytes of data taken from offset start and queues the
     * result as a type 9 (video) packet; len must fit in an int array size.
     */
    private void Write(byte[] data, int start, long dataLen, long timesUS, byte[] tagData) {
        long len = dataLen + tagData.length;
        byte[] videodata = new byte[(int) len];
        System.arraycopy(tagData, 0, videodata, 0, tagData.length);
        System.arraycopy(data, start, videodata, tagData.length, (int) dataLen);
        RTMPPacketData packageData = new RTMPPacketData(videodata, (int) len,
                9, (int) timesUS);
        boolean full = packageVideoQueue.offer(packageData);
        if (!full) {//队列满了则把第一个取出扔掉
            Log.e(TAG, "packageQueue full.....");
            packageVideoQueue.poll();
            packageVideoQueue.offer(packageData);
        }
    }
    //2 partition sps\pps
    private void WriteSPSandPPS(byte[] data, long timesUS) {
        // position of the last start code found after the leading one
        int spsEnd = 0;
        // Each of the first four bytes is masked with 0x1F before comparing with a 00 00 00 01
        // start code, and every match overwrites spsEnd.
        for (int i = 4; i < data.length - 4; i++) {
            byte[] header = new byte[]{data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4]};
            if ((header[0] & 0x1F) == 0 && (header[1] & 0x1F) == 0 && (header[2] & 0x1F) == 0
                    && (header[3] & 0x1F) == 1) {
                spsEnd = i;
            }
        }
        // With no start code after the leading one, spsEnd stays 0 and the buffer is dropped
        // without touching the queue or fistVideo.
        if (spsEnd != 0) {
            long spslength = spsEnd - 4;
            // The 13-byte head of an AVC decoder configuration record: 0x17 and 0x00, a zero
            // composition time, version 1, the three bytes after the SPS NAL header (data[5..7]),
            // two fixed bytes and the two-byte SPS length.
            byte[] pps = new byte[13];
            pps[0] = 0x17;
            pps[1] = 0x00;
            pps[2] = 0;
            pps[3] = 0;
            pps[4] = 0;
            pps[5] = 0x01;
            pps[6] = data[5];
            pps[7] = data[6];
            pps[8] = data[7];
            pps[9] = (byte) 0xff;
            pps[10] = (byte) 0xe1;
            pps[11] = (byte) ((spslength >> 8) & 0xff);
            pps[12] = (byte) ((spslength) & 0xff);
            // The PPS runs from after the second start code to the end of data; ppsbyte holds a
            // count of 1 and the two-byte PPS length.
            long ppslength = data.length - spsEnd - 4;
            byte[] ppsbyte = new byte[3];
            ppsbyte[0] = 0x01;
            ppsbyte[1] = (byte) ((ppslength >> 8) & 0xff);
            ppsbyte[2] = (byte) ((ppslength) & 0xff);

            // A 30-byte buffer with the second start code at 18 gives spslength 14, ppslength 8
            // and size 13 + 14 + 3 + 8 = 38; the PPS copy starts at 13 + 18 - 4 + 3 = 30, right
            // after the SPS and ppsbyte.
            long size = pps.length + spslength + ppsbyte.length + ppslength;
            byte[] videodata = new byte[(int) size];
            System.arraycopy(pps, 0, videodata, 0, pps.length);
            System.arraycopy(data, 4, videodata, pps.length, (int) spslength);
            System.arraycopy(ppsbyte, 0, videodata, (int) (pps.length + spslength), ppsbyte.length);
            System.arraycopy(data, spsEnd + 4, videodata, pps.length + spsEnd - 4 + ppsbyte.length, (int) ppslength);

            // fistVideo is refreshed on each config buffer, so it carries the most recent SPS/PPS
            // packet found.
            fistVideo.setData(videodata);
            fistVideo.setSize((int) size);
            fistVideo.setType(9);
            fistVideo.setTimestamp((int) timesUS);
            RTMPPacketData packageData = new RTMPPacketData(videodata, (int) size,
                    9, (int) timesUS);
            boolean full = packageVideoQueue.offer(packageData);
            if (!full) {//队列满了则把第一个取出扔掉
                Log.e(TAG, "packageQueue full.....");
                packageVideoQueue.poll();
                packageVideoQueue.offer(packageData);
            }
        }

    }
    /**
     * Index 4 and two channels apply when setAudioEncoderInfo is never called.
     */
    private int sample = 0x04;
    private int channel = 0x02;
    /**
     * Maps a sample rate to the index packed into the audio config, e.g. 48000 gives 3; unlisted
     * rates such as 8000 fall back to 4. Only channel values 1 or 2 are stored; any other value
     * keeps the previous one. Calls after the first WriteAudio change nothing that is sent.
     */
    public void setAudioEncoderInfo(int sampleRateInHz, int channelConfig) {
        switch (sampleRateInHz) {
            case 96000:
                sample = 0x00;
                break;
            case 88200:
                sample = 0x01;
                break;
            case 64000:
                sample = 0x02;
                break;
            case 48000:
                sample = 0x03;
                break;
            case 44100:
                sample = 0x04;
                break;
            case 32000:
                sample = 0x05;
                break;
            case 24000:
                sample = 0x06;
                break;
            case 22050:
                sample = 0x07;
                break;
            case 16000:
                sample = 0x08;
                break;
            case 11025:
                sample = 0x0a;
                break;
            default:
                sample = 0x04;
                break;
        }
        if (channelConfig == 1 || channelConfig == 2) {
            channel = channelConfig;
        }
    }
}
