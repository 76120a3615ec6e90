package com.selsatix.vjesmobile.utils;

import com.selsatix.vjesmobile.entity.KeyAndValue;
import com.selsatix.vjesmobile.entity.RTMPPacketData;

import java.util.ArrayList;

public class BuildRTMPBody {

	private final String TAG = "BuildRtmpBody";

	/**
	 * Starting at 0 means the first body built by a new instance carries transaction id 1.
	 */
	public BuildRTMPBody() {
		_transactionid = 0;
	}


	/**
	 * What follows the null command object depends on message: null ends the body, an ArrayList of
	 * KeyAndValue becomes an AMF0 object, and anything else is cast to String, so any other type
	 * throws ClassCastException.
	 */
	public RTMPPacketData buildBodyDataForMessagePacketwithCommand(String command,Object message) {
		int pos = 0;
		byte[] packet_body = new byte[1024];
		// 0x02 is the AMF0 string marker, followed by a two-byte big-endian length and the bytes
		// in the platform default charset.
		packet_body[pos ++] = 0x02;
		byte[] comman = command.getBytes();
		int cmdlen = comman.length;
		packet_body[pos ++] = (byte) ((cmdlen >> 8) & 0xff);
		packet_body[pos ++] = (byte) (cmdlen & 0xff);
		System.arraycopy(comman, 0, packet_body, pos, cmdlen);
		pos += cmdlen;
		// Incremented before encoding, so ids run 1, 2, 3 across both builders; the double's IEEE
		// 754 bits follow the 0x00 number marker big-endian, e.g. 1.0 gives 3F F0 00 00 00 00 00
		// 00.
		_transactionid += 1;
		long tid = Double.doubleToLongBits(this._transactionid);
		packet_body[pos ++] = 0x00;
		packet_body[pos ++] = (byte) ((tid >> 56) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 48) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 40) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 32) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 24) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 16) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 8) & 0x000000ff);
		packet_body[pos ++] = (byte) (tid & 0x000000ff);
		packet_body[pos ++] = 0x05;
		if (null == message) {
			return new RTMPPacketData(packet_body, pos, 20,  0);
		}
		if (message instanceof ArrayList) {
			packet_body[pos ++] = 0x03;
			ArrayList<KeyAndValue> mylist = (ArrayList<KeyAndValue>) message;
			for(KeyAndValue info : mylist) {
				String key =info.getKey();
				// A null key writes no key bytes at all, yet the value below is still written.
				if (null != key) {
					byte[] bkey = key.getBytes();
					int keylen = bkey.length;
					packet_body[pos ++] = (byte) ((keylen >> 8) & 0xff);
					packet_body[pos ++] = (byte) (keylen & 0xff);
					System.arraycopy(bkey, 0, packet_body, pos, keylen);
					pos += keylen;
				}

				String value =info.getValue();
				// Null and empty values both go out as a zero-length string, 02 00 00.
				if (null != value && value.length() > 0) {
					packet_body[pos ++] = 0x02;
					byte[] bvalue = value.getBytes();
					int valuelen = bvalue.length;
					packet_body[pos ++] = (byte) ((valuelen >> 8) & 0xff);
					packet_body[pos ++] = (byte) (valuelen & 0xff);
					System.arraycopy(bvalue, 0, packet_body, pos, valuelen);
					pos += valuelen;
				} else {
					packet_body[pos ++] = 0x02;
					packet_body[pos ++] = 0x00;
					packet_body[pos ++] = 0x00;
				}
			}
			// 00 00 09 is the AMF0 object end: an empty property name followed by the end type.
			packet_body[pos ++] = 0x00;
			packet_body[pos ++] = 0x00;
			packet_body[pos ++] = 0x09;
		} else {
			packet_body[pos ++] = 0x02;
			byte[] str = ((String)message).getBytes();
			int msglen = str.length;
			packet_body[pos ++] = (byte)((msglen >> 8) & 0xff);
			packet_body[pos ++] = (byte)(msglen & 0xff);
			System.arraycopy(str, 0, packet_body, pos, msglen);
			pos += msglen;
		}
		return new RTMPPacketData(packet_body, pos, 20,  0 );
	}


	public RTMPPacketData buildBodyDataForConnectPacketWithURL(String rtmp_url, String param, Object message) {
		String tcUrl = "";
		String app = "";
		if (null != rtmp_url) {
			String scheme = "rtmp://";
			if (rtmp_url.startsWith(scheme)) {
				int first = rtmp_url.indexOf("/", scheme.length());
				int last = rtmp_url.lastIndexOf("/");
				if ((first > 0) && (last > 0)) {
					tcUrl = rtmp_url.substring(0, last);
					if (first == last) {
						app = rtmp_url.substring(first + 1);
					} else {
						app = rtmp_url.substring(first + 1, last);
					}
				}
			}
			// param is appended as ?param to both values even when parsing left them empty; a null
			// rtmp_url drops param entirely.
			if (null != param) {
				tcUrl += ("?" + param);
				app += ("?" + param);
			}
		}
		int pos = 0;
		// room for tcUrl twice and app once, at up to three UTF-8 bytes a char
		byte[] packet_body = new byte[1024 + 3 * (2 * tcUrl.length() + app.length())];
		packet_body[pos ++] = 0x02;
		byte[] comman = "connect".getBytes();
		int cmdlen = comman.length;
		packet_body[pos ++] = (byte) ((cmdlen >> 8) & 0xff);
		packet_body[pos ++] = (byte) (cmdlen & 0xff);
		System.arraycopy(comman, 0, packet_body, pos, cmdlen);
		pos += cmdlen;
		_transactionid += 1;
		long tid = Double.doubleToLongBits(this._transactionid);
		packet_body[pos ++] = 0x00;
		packet_body[pos ++] = (byte) ((tid >> 56) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 48) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 40) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 32) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 24) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 16) & 0x000000ff);
		packet_body[pos ++] = (byte) ((tid >> 8) & 0x000000ff);
		packet_body[pos ++] = (byte) (tid & 0x000000ff);

		ArrayList<KeyAndValue> mylist = new ArrayList<KeyAndValue>();
		KeyAndValue info = new KeyAndValue("app", app);
		mylist.add(info);
		info = new KeyAndValue("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
		mylist.add(info);
		info = new KeyAndValue("swfUrl", tcUrl);
		mylist.add(info);
		info = new KeyAndValue("tcUrl", tcUrl);
		mylist.add(info);
		info = new KeyAndValue("type", "nonprivate");
		mylist.add(info);

		packet_body[pos ++] =  0x03;
		for(KeyAndValue kinfo : mylist) {
			String key =kinfo.getKey();
			// Here an empty or null key skips the whole property, value included.
			if (null != key && key.length() > 0) {
				byte[] bkey = key.getBytes();
				int keylen = bkey.length;
				packet_body[pos ++] = (byte) ((keylen >> 8) & 0xff);
				packet_body[pos ++] = (byte) (keylen & 0xff);
				System.arraycopy(bkey, 0, packet_body, pos, keylen);
				pos += keylen;
				String value =kinfo.getValue();
				if (null != value && value.length() > 0) {
					packet_body[pos ++] = 0x02;
					byte[] bvalue = value.getBytes();
					int valuelen = bvalue.length;
					packet_body[pos ++] = (byte) ((valuelen >> 8) & 0xff);
					packet_body[pos ++] = (byte) (valuelen & 0xff);
					System.arraycopy(bvalue, 0, packet_body, pos, valuelen);
					pos += valuelen;
				} else {
					packet_body[pos ++] = 0x02;
					packet_body[pos ++] = 0x00;
					packet_body[pos ++] = 0x00;
				}
			}
		}
		packet_body[pos ++] = 0x00;
		packet_body[pos ++] = 0x00;
		packet_body[pos ++] = 0x09;
		// A null message ends the body right after the command object's end marker.
		if (null == message) {
			return new RTMPPacketData(packet_body, pos, 20,  0);
		}
		if (message instanceof ArrayList) {
			packet_body[pos ++] = 0x03;
			@SuppressWarnings("unchecked")
			ArrayList<KeyAndValue> paramlist = (ArrayList<KeyAndValue>) message;
			for(KeyAndValue pinfo : paramlist) {
				String key =pinfo.getKey();
				if (null != key) {
					byte[] bkey = key.getBytes();
					int keylen = bkey.length;
					packet_body[pos ++] = (byte) ((keylen >> 8) & 0xff);
					packet_body[pos ++] = (byte) (keylen & 0xff);
					System.arraycopy(bkey, 0, packet_body, pos, keylen);
					pos += keylen;
				}

				String value =pinfo.getValue();
				// In this optional argument a null value is written as AMF0 undefined (0x06),
				// while an empty value still becomes a zero-length string.
				if (null != value) {
					packet_body[pos ++] = 0x02;
					byte[] bvalue = value.getBytes();
					int valuelen = bvalue.length;
					packet_body[pos ++] = (byte) ((valuelen >> 8) & 0xff);
					packet_body[pos ++] = (byte) (valuelen & 0xff);
					System.arraycopy(bvalue, 0, packet_body, pos, valuelen);
					pos += valuelen;
				} else {
					packet_body[pos ++] = 0x06;
				}
			}
			packet_body[pos ++] = 0x00;
			packet_body[pos ++] = 0x00;
			packet_body[pos ++] = 0x09;
		} else {
			packet_body[pos ++] = 0x02;
			byte[] str = ((String)message).getBytes();
			int msglen = str.length;
			packet_body[pos ++] = (byte) ((msglen >> 8) & 0xff);
			packet_body[pos ++] = (byte) (msglen & 0xff);
			System.arraycopy(str, 0, packet_body, pos, msglen);
			pos += msglen;
		}
		return new RTMPPacketData(packet_body, pos, 20,  0);
	}

	/**
	 * Kept as a double because it is written out as an AMF0 number.
	 */
	private double _transactionid;

}
