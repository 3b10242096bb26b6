/*
 * Splits a byte array into 20-byte packets and hands them out one at a time. Every getter reads
 * and advances the shared cursor mCurSendPos and the counter mCurPacketNum, so callers loop on
 * hasPackets with one getter, and reset rewinds both to resend. The getNextPacket variants put the
 * packet number in byte 0 and the data size in the first packet's header. The encrypted ones also
 * carry a four-byte number and encrypt each payload with AES under an IV built at packet 0.
 * getUserNextPacket instead builds its four-byte header from the data's own first bytes.
 */
package cn.zalvazo.ble;

import android.util.Log;

import cn.zalvazo.algrithm.AES;

public class DataPack {
	final String TAG = "DataPack";
	/**
	 * Every packet is this long; PAYLOAD_SIZE leaves one byte for the packet number.
	 */
	final int PACKAGE_SIZE = 20;
	final int PAYLOAD_SIZE = PACKAGE_SIZE - 1;

	public DataPack() {
		mCurPacketNum = 0;
		mCurSendPos = 0;
		mSize = 0;
	}

	byte[] mData; // save the raw data
	byte mCurPacketNum = 0; // the number of the next packet to send
	int mCurSendPos = 0; // Current position has been send
	int mSize = 0; // The total size of the data need to send.

	public DataPack(byte[] data,int length) {
		// mSize is the smaller of data.length and length; for example, 30 bytes of data with
		// length 50 gives mSize 30.
		reset();
		mSize = data == null ? 0 : (data.length<length?data.length:length); // the first packet also carries mSize in two bytes
		// A null array or a length over 5100 leaves mSize 0, so nothing is sent. The limit applies
		// to length, not data.length: 6000 bytes with length 100 gives 100. 5100 also fits the
		// two-byte size header.
		if (data == null ||length > 5100) {
			Log.w(TAG, "Data size is too big! the max data size surpposed is  5100");
			mSize = 0;
		}

		mData = data;
		ZalvazoBleUtils.LOG_D(TAG, "Pack new data, dataSize= " + mSize);

	}

	/**
	 * Keeps mData and mSize, so the next getter starts again at packet 0, and the encrypted
	 * getters rebuild the IV.
	 */
	public void reset() {
		mCurPacketNum = 0;
		mCurSendPos = 0;
	}

	public boolean hasPackets() {
		synchronized (this) {
			return mCurSendPos < mSize;
		}
	}

	/**
	 * Packet 0 holds the size in bytes 1-2 and 17 data bytes; later packets hold 19. With mSize 40
	 * the payloads are 17, 19 and 4 bytes, the last packet zero-padded to 20. Returns null once
	 * everything is sent. The counter is a byte, so after 127 it continues at -128.
	 */
	public byte[] getNextPacket() {
		byte[] packet = new byte[PACKAGE_SIZE];
		packet[0] = mCurPacketNum;
		int index = 1;
		int payloadSize = PAYLOAD_SIZE;

		synchronized (this) {
			if (mCurPacketNum == 0) {
				System.arraycopy(
						ZalvazoBleUtils.short2Bytes((short) mSize), 0,
						packet, 1, 2);

				index = 3;
				payloadSize = PACKAGE_SIZE - index;
			}
			int remaindDataSize = mSize - mCurSendPos;
			if (remaindDataSize > 0) {
				payloadSize = remaindDataSize > payloadSize ? payloadSize
						: remaindDataSize;
				System.arraycopy(mData, mCurSendPos, packet, index,
						payloadSize);
				ZalvazoBleUtils.LOG_D(TAG, "getNextPacket: currentPos= "
						+ mCurSendPos + " dataSize= " + mSize + " packetNum= "
						+ mCurPacketNum + " dataLength= " + payloadSize);
				mCurSendPos += payloadSize;
				mCurPacketNum++;
			} else {
				packet = null;
			}
		}
		ZalvazoBleUtils.LOG_D(TAG, "Packet " + (mCurPacketNum - 1) + " "
				+ ZalvazoBleUtils.bytes2HexStr(packet));

		return packet;
	}

	

		/**
		 * mData must hold at least four bytes, read before any length check. The first call skips
		 * those four (mCurSendPos 0 to 4), and each packet carries up to 16 data bytes from index
		 * 4, so mSize 36 gives two full packets and then null. Byte 2 is the packet counter when
		 * byte 1 is 11, the data's byte 2 when it is 10, and otherwise 0.
		 */
		public byte[] getUserNextPacket() {
			byte[] packet = new byte[PACKAGE_SIZE];
			packet[1] = mData[1];
			if(packet[1]==(byte)11)
			{
				packet[2] = mCurPacketNum;  //组包号
				
			}else if(packet[1]==(byte)10)
			{
				packet[2] = mData[2];  //成员个数
				
			}
			packet[3] = mData[3];  //类型
			int index = 4;
			int payloadSize = 16;


			synchronized (this) {
				if (mCurSendPos == 0) {
					mCurSendPos=mCurSendPos+4;
				}
				
				int remaindDataSize = mSize - mCurSendPos;
				if (remaindDataSize > 0) {
					payloadSize = remaindDataSize > payloadSize ? payloadSize: remaindDataSize;
					packet[0] = mData[0]; //帧头补齐
					if (mCurPacketNum == 0) {
						System.arraycopy(mData, mCurSendPos, packet,
								index, payloadSize);
					
					}else
					{
						System.arraycopy(mData, mCurSendPos, packet,
								index, payloadSize);
					}
				
					
					mCurSendPos += payloadSize;
					mCurPacketNum++;
				} else {
					packet = null;
				}
			}
			ZalvazoBleUtils.LOG_D(TAG, "Packet " + (mCurPacketNum - 1) + " "
					+ ZalvazoBleUtils.bytes2HexStr(packet));
	
			return packet;
		}
		
		
	/**
	 * Always encrypts, and ISENC_TRANSMIT is not read. Packet 0 holds the size in bytes 1-2, PNUM
	 * in bytes 3-6 and 13 data bytes; later packets hold 19, so mSize 40 gives 13, 19 and 8. IV1
	 * may be at most 9 bytes long. With 9 bytes: IV[0..8] is IV1, IV[9] the packet number,
	 * IV[10..11] the size and IV[12..15] PNUM.
	 */
	public byte[] getNextPacket1(boolean ISENC_TRANSMIT, int PNUM, byte[] KEYs, byte[] IV1) {
		byte[] packet = new byte[PACKAGE_SIZE];
		packet[0] = mCurPacketNum;
		int index = 1;

		int payloadSize = PAYLOAD_SIZE;

		synchronized (this) {
			if (mCurPacketNum == 0) {
				byte[] dataSize = ZalvazoBleUtils.short2Bytes((short) mSize);
				byte[] pnum = ZalvazoBleUtils.int2Bytes(PNUM);
				// The IV is kept in the field and reused by later packets; only its packet-number
				// slot changes, so each payload is encrypted on its own under a distinct IV.
				// Packet 0 must be fetched first, after construction or reset.
				IV = new byte[16];
				System.arraycopy(IV1, 0, IV, 0, IV1.length);
				System.arraycopy(dataSize, 0, IV, IV1.length + 1, 2);
				System.arraycopy(pnum, 0, IV, IV1.length + 3, 4);
				System.arraycopy(dataSize, 0, packet, 1, 2);
				System.arraycopy(pnum, 0, packet, 3, 4);

				index = 7;
				payloadSize = PACKAGE_SIZE - index;
			}
			int remaindDataSize = mSize - mCurSendPos;
			if (remaindDataSize > 0) {
				payloadSize = remaindDataSize > payloadSize ? payloadSize
						: remaindDataSize;
				byte plainData[] = new byte[payloadSize];
				System.arraycopy(mData, mCurSendPos, plainData, 0, payloadSize);

				IV[IV1.length] = mCurPacketNum;// 向量中写入包序号

				byte[] encData = AES.encrypt_Ofb128(plainData, KEYs, IV);

				ZalvazoBleUtils.LOG_I(TAG, "原数据：" + ZalvazoBleUtils.bytes2HexStr(plainData));
				ZalvazoBleUtils.LOG_I(TAG, "向量：" + ZalvazoBleUtils.bytes2HexStr(IV));
				ZalvazoBleUtils.LOG_I(TAG, "加密数据：" + ZalvazoBleUtils.bytes2HexStr(encData));
				// Copies payloadSize bytes, so encData must be at least as long as plainData.
				System.arraycopy(encData, 0, packet, index, payloadSize);

				ZalvazoBleUtils.LOG_D(TAG, "获取下一个子包getNextPacket: currentPos= "
						+ mCurSendPos + " dataSize= " + mSize + " packetNum= "
						+ mCurPacketNum + " dataLength= " + payloadSize);

				mCurSendPos += payloadSize;
				mCurPacketNum++;
			} else {
				packet = null;
			}
		}
		ZalvazoBleUtils.LOG_D(TAG, "Packet " + (mCurPacketNum - 1) + " "
				+ ZalvazoBleUtils.bytes2HexStr(packet));
		return packet;
	}

	/**
	 * When ISENC_TRANSMIT is false, the layout matches getNextPacket() and PNUM, KEYs and IV1 are
	 * unused; when true, it matches getNextPacket1. Pass the same flag for every packet of one
	 * data, because later encrypted packets use the IV built at packet 0.
	 */
	public byte[] getNextPacket(boolean ISENC_TRANSMIT,int PNUM,byte[] KEYs,byte[] IV1) {
		byte[] packet = new byte[PACKAGE_SIZE];
		packet[0] = mCurPacketNum;
		int index = 1;
		
		int payloadSize = PAYLOAD_SIZE;
		
		
		synchronized (this) {
			if (mCurPacketNum == 0) {
				byte []dataSize=ZalvazoBleUtils.short2Bytes((short) mSize);
				System.arraycopy(dataSize, 0, packet, 1, 2);
				if(ISENC_TRANSMIT){
					
			
					byte []pnum=ZalvazoBleUtils.int2Bytes(PNUM);
					IV = new byte[16];
					System.arraycopy(IV1, 0, IV, 0, IV1.length);
					System.arraycopy(dataSize, 0, IV, IV1.length+1, 2);
					System.arraycopy(pnum, 0, IV, IV1.length+3, 4);
				
					index = 7;
					payloadSize = PACKAGE_SIZE - index;
					
					System.arraycopy(pnum, 0, packet, 3, 4);
					
				}else {
					index = 3;
					payloadSize = PACKAGE_SIZE - index;	
					
				}
			
			}
			int remaindDataSize = mSize - mCurSendPos;
			if (remaindDataSize > 0) {
				payloadSize = remaindDataSize > payloadSize ? payloadSize
						: remaindDataSize;
				if(ISENC_TRANSMIT){
					byte plainData[] = new byte[payloadSize];
					System.arraycopy(mData, mCurSendPos, plainData, 0, payloadSize);					
					
					IV[IV1.length] = mCurPacketNum;// 向量中写入包序号
				
					byte[] encData = AES.encrypt_Ofb128(plainData, KEYs, IV);
					System.arraycopy(encData, 0, packet, index,
							payloadSize);	
					
				}else {
					System.arraycopy(mData, mCurSendPos, packet, index,
							payloadSize);
				}
				
				ZalvazoBleUtils.LOG_D(TAG, "获取下一个子包getNextPacket: currentPos= "
						+ mCurSendPos + " dataSize= " + mSize + " packetNum= "
						+ mCurPacketNum + " dataLength= " + payloadSize);
				
				mCurSendPos += payloadSize;
				mCurPacketNum++;
			} else {
				packet = null;
			}
		}
		ZalvazoBleUtils.LOG_D(TAG, "Packet " + (mCurPacketNum - 1) + " "
				+ ZalvazoBleUtils.bytes2HexStr(packet));
		return packet;
	}

	/**
	 * Built by the encrypted getters at packet 0 and reused for the packets that follow.
	 */
	private byte[] IV;

}
