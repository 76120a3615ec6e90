/*
 * Decodes the body of an RTMP AMF0 command message into public fields that are reused across
 * packets. decodeInvokePacket reads the command name and transaction id, then walks the remaining
 * values, keeping the second one after the id in result when it is a number or string. Objects go
 * through readObjectInPosition, which puts a code property in result, a description in
 * otherMessage, and other string properties in arrayList. Finding a description sets decodeEnd,
 * which stops all further decoding. Malformed or truncated input stops the decode early, leaving
 * fields partly filled.
 */
package com.selsatix.vjesmobile.utils;

import com.selsatix.vjesmobile.entity.KeyAndValue;

import java.util.ArrayList;

public class RTMPReadPacketResult {

	public  int packetType;
	public int timestamp;
	public int enentType;
	
	public  String command ;
	public  double transactionId;
	public  Object result;
	public  String otherMessage;
	public  ArrayList<KeyAndValue>  arrayList;
	
	public RTMPReadPacketResult() {
		arrayList = new ArrayList<KeyAndValue>();
	}
	/**
	 * Only arrayList, decodeEnd and packetType are reset here; command, result, otherMessage and
	 * transactionId keep earlier values until overwritten, so call Clear first when reusing the
	 * object.
	 */
	public void decodeInvokePacket(byte[] packet) {
		decodeEnd = false;
		arrayList.clear();
		packetType = 20;
		int pos = 0;
		if (null == packet) {
			return;
		}
		int bodysize = packet.length;
		// Three bytes cover the string marker and its two-byte length, so the first
		// readShortInPosition stays in bounds.
		if (bodysize < 3 || packet[pos ++] != 0x02) {
			return;
		}
		//读取command
		int cmdlen;
		cmdlen = readShortInPosition(packet, pos);
		pos += 2;
		if (pos + cmdlen > bodysize) {
			return;
		}

		// Get command name
		byte commandName[] = new byte[cmdlen];
		System.arraycopy(packet, pos, commandName, 0, cmdlen);
		pos += cmdlen;

		this.command = new String(commandName);
		// The command name must be followed by a 0x00 number marker for the transaction id.
		if (pos >= bodysize || packet[pos ++] != 0) {
			return;
		}
		if (pos + 8 > bodysize) {
			return;
		}
		this.transactionId = readDoubleInPosition(packet, pos);
		pos += 8;
		
		// Values after the transaction id are counted from 1; the command object, usually null
		// 0x05, is number 1, so the value counted as 2 is kept in result. For _result, id 2.0, 05,
		// then number 1.0, the null moves the count to 2 and result becomes 1.0.
		int addrcount = 1;
		while((pos < bodysize) && (!decodeEnd)) {
			int cmdtype = packet[pos ++];
			if(cmdtype == 0x05) {
				addrcount = addrcount + 1;
				continue;
			}
			if(cmdtype == 0x06) {
				addrcount = addrcount + 1;
				continue;
			}
			
			if(cmdtype == 0x00) { // Number
				if (pos + 8 > bodysize) {
					break;
				}
				if(addrcount == 2) {
					result = readDoubleInPosition(packet, pos);
				}
				pos += 8;
				addrcount = addrcount + 1;
				continue;
			}
			if(cmdtype == 0x02) { //String
				if (pos + 2 > bodysize) {
					break;
				}
				int strlen = readShortInPosition(packet, pos);
				pos += 2;
				if (pos + strlen > bodysize) {
					break;
				}
		
				String stringcm = readStringInPosition(packet, pos, strlen);
				pos += strlen;
				if(addrcount == 2) {
					result = stringcm;
				}
				addrcount = addrcount + 1;
				continue;
			}
			
			if(cmdtype == 0x03) { //Object
				int objlen = readObjectInPosition(packet, pos, bodysize);
				pos += objlen;	
				addrcount = addrcount + 1;
				continue;
			}			
			// Any other type marker ends the decode.
			break;
		}
	}
	
	/**
	 * Returns how many bytes past pos the object used, including its end marker; truncated data
	 * returns the rest of the body, which ends the caller's loop.
	 */
	private int readObjectInPosition(byte[] packet, int pos, int bodysize) {
		int ppos = pos;

		String objectKey = "";
		String objectValue = "";
		while(pos < bodysize) {
			if(decodeEnd) return 0;
			if((pos + 2 < bodysize)&&(packet[pos]==0)&&(packet[pos+1]==0)&&(packet[pos+2]==9)) {
				// consumed length includes the 3-byte object end marker
				return pos - ppos + 3;
			}
			if (pos + 2 > bodysize) {
				return bodysize - ppos;
			}
			int strlen = readShortInPosition(packet, pos);
			pos += 2;			
			if (pos + strlen >= bodysize) {
				return bodysize - ppos;
			}
			objectKey = readStringInPosition(packet, pos, strlen);
			pos += strlen;
			
			int cmdtype = packet[pos ++];
			if(cmdtype == 0x06) {
				pos++;
				continue;
			}
			// Number properties are skipped without being read.
			if(cmdtype == 0x00) { // Number

				pos += 8;
				continue;
			}			
			if(cmdtype == 0x02) {
				if (pos + 2 > bodysize) {
					return bodysize - ppos;
				}
				int slen = readShortInPosition(packet, pos);
				pos += 2;
				if (pos + slen > bodysize) {
					return bodysize - ppos;
				}
				objectValue = readStringInPosition(packet, pos, slen);
				pos += slen;
				// Keys are compared ignoring case.
				if (objectKey.equalsIgnoreCase("code")) {
					result = objectValue;
				} else {
					if (objectKey.equalsIgnoreCase("description")) {
						otherMessage = objectValue;
						decodeEnd = true;
						break;
					} else {
						arrayList.add(new KeyAndValue(objectKey, objectValue));
					}
				}
				continue;
			}
			if(cmdtype == 0x03) {
				int objlen = readObjectInPosition(packet, pos, bodysize);
				pos += objlen;
				continue;
			}
			if(cmdtype == 0x08) {
				pos++;
				break;
			}
			break;
		} 
		return pos - ppos;
	}
	
	private boolean decodeEnd = false;
	private int readShortInPosition(byte[] packet, int pos) {
		// big-endian 16-bit value, assembled through a hex string
		StringBuilder sValue = new StringBuilder();
		if ((packet[pos] & 0xff) < 0x10) {
			sValue.append("0");
		}
		sValue.append(Integer.toHexString(packet[pos] & 0xff));
		if ((packet[pos+1] & 0xff) < 0x10) {
			sValue.append("0");
		}
		sValue.append(Integer.toHexString(packet[pos+1] & 0xff));
	
		// Example: bytes 01 2C give the string 012c and the value 300; results range from 0 to
		// 65535.
		return Integer.valueOf(sValue.toString(), 16);
	}

	private String readStringInPosition(byte[] packet, int pos, int lenght) {
		byte[] strbyte = new byte[lenght];
		System.arraycopy(packet, pos, strbyte, 0, lenght);
		return new String(strbyte);
	}

	private double readDoubleInPosition(byte[] packet, int pos) {
		// big-endian 8-byte IEEE 754 value
		long bits = (packet[pos+7] & 0xffL);
		bits = bits | ((packet[pos+6] & 0xffL) << 8);
		bits = bits | ((packet[pos+5] & 0xffL) << 16);
		bits = bits | ((packet[pos+4] & 0xffL) << 24);
		bits = bits | ((packet[pos+3] & 0xffL) << 32);
		bits = bits | ((packet[pos+2] & 0xffL) << 40);
		bits = bits | ((packet[pos+1] & 0xffL) << 48);
		bits = bits | ((packet[pos] & 0xffL) << 56);
		return Double.longBitsToDouble(bits);
	}

	/**
	 * packetType, timestamp, enentType and transactionId are left as they are.
	 */
	public void Clear() {
		command = null;
		result = null;
		otherMessage = null;
		if (null != arrayList) {
			arrayList.clear();
		}
	}

	
}
