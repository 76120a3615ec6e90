/*
 * Feeds RTMPSendPacket with encoder output and checks the packets it queues. The first audio and
 * video writes become sequence headers, also copied into the first-packet holders, and later
 * writes become frames carrying their timestamps.
 */
package com.selsatix.vjesmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selsatix.vjesmobile.entity.RTMPPacketData;
import com.selsatix.vjesmobile.utils.RTMPSendPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The FLV bodies that the push sends: the AAC and AVC sequence headers and the frames.
 */
@RunWith(RobolectricTestRunner.class)
public class RTMPSendPacketTest {

	private final LinkedBlockingQueue<RTMPPacketData> video = new LinkedBlockingQueue<RTMPPacketData>();
	private final LinkedBlockingQueue<RTMPPacketData> audio = new LinkedBlockingQueue<RTMPPacketData>();
	private final RTMPPacketData fistVideo = new RTMPPacketData();
	private final RTMPPacketData fistAudio = new RTMPPacketData();
	/**
	 * The sender fills these queues and holders; each test polls them in the order it wrote.
	 */
	private final RTMPSendPacket packet = new RTMPSendPacket(video, audio, fistVideo, fistAudio);

	@Test
	public void audioHeaderCarriesRateAndChannelsThenFramesFollow() {
		// 44100 Hz mono; the header bytes asserted below depend on these two values.
		packet.setAudioEncoderInfo(44100, 1);
		// The first write yields the header built from setAudioEncoderInfo, and its one input byte
		// does not appear in it.
		packet.WriteAudio(new byte[] { 1 }, 0);
		packet.WriteAudio(new byte[] { 5, 6 }, 23);
		byte[] header = audio.poll().getData();
		assertArrayEquals(new byte[] { (byte) 0xaf, 0, 0x12, 0x08 }, header);
		assertArrayEquals(header, fistAudio.getData());
		RTMPPacketData frame = audio.poll();
		// A frame is the two bytes 0xaf, 1 followed by the encoder's bytes unchanged.
		assertArrayEquals(new byte[] { (byte) 0xaf, 1, 5, 6 }, frame.getData());
		assertEquals(8, frame.getType());
		assertEquals(23, frame.getTimestamp());
	}

	@Test
	public void videoHeaderHoldsSpsAndPpsAndFramesTheirLength() {
		byte[] config = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0x11, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c };
		packet.WriteVideo(config, 0);
		// The start code is replaced by the NAL length, so the three bytes 0x65, 7, 8 come out
		// after 0, 0, 0, 3.
		packet.WriteVideo(new byte[] { 0, 0, 0, 1, 0x65, 7, 8 }, 40);
		packet.WriteVideo(new byte[] { 0, 0, 0, 1, 0x41, 9 }, 80);

		byte[] header = video.poll().getData();
		assertArrayEquals(header, fistVideo.getData());
		assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 5,
				0x67, 0x42, 0x00, 0x1e, 0x11, 1, 0, 3, 0x68, (byte) 0xce, 0x3c }, header);
		assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 7, 8 }, video.poll().getData());
		RTMPPacketData inter = video.poll();
		// Inter frames begin with 0x27 where key frames begin with 0x17, and the two-byte NAL gets
		// length 2.
		assertEquals(0x27, inter.getData()[0]);
		assertArrayEquals(new byte[] { 0, 0, 0, 2, 0x41, 9 }, Arrays.copyOfRange(inter.getData(), 5, 11));
		assertEquals(80, inter.getTimestamp());
	}
}
