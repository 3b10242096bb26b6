/*
 * Reassembles a message sent in numbered BLE packets into one byte array, with optional
 * decryption. Byte 0 of each packet is its sequence number, and a packet numbered 0 carries a
 * length header and starts the sequence again. Each unpack method copies the payload into mData at
 * mDataRecPos. It flags a gap when a number is not the previous one plus 1. Callers feed packets
 * in order, then poll isComplete and isLostPacket, and read the result with getData.
 */
package cn.zalvazo.ble;

import android.util.Log;

import cn.zalvazo.algrithm.AES;

public class DataUnpack {
	private final String TAG="DataUnpack";
	private final int PACKET_LENGTH=20;//数据包的长度
	private byte[] mData;//包解析完成后的数据
	private int mDataSize=0;//包中数据的长度
	private int mPacketNum=0;//当前包序号
	private int mPrePacketNum=0;//上一个包序号
	private int mDataRecPos=0;//当前收到的数据量
	private  boolean mLostPacket=false;//是否有包丢失
	private int mPieceDataSize=0;//有效数据段的长度
	private int mPieceDataRecPos=0;//检测包中有效数据段当前接收数据量
	private byte[] IV;//加密向量
	//初始化
	public DataUnpack(){
		mPieceDataRecPos=0;
		mPieceDataSize=0;
		mDataRecPos=0;
		mDataSize=0;
		resetPieceDataCounter();
	}
	//获取解包后的完整数据
	public byte[] getData(){
		return mData;
	}
	//重置检测包中有效数据段计数器
	private void resetPieceDataCounter(){
		// Setting both counters to -1 lets the following packet numbered 0 pass the check against
		// mPrePacketNum+1.
		mPrePacketNum=mPacketNum=-1;
		mPieceDataRecPos=0;
		mPieceDataSize=0;
		mLostPacket=false;
	}
	//所有数据都接收完成，判断包是否解包完成
	public boolean isComplete(){
		// Both sizes are 0 after construction, so this is true before any packet arrives.
		return mDataRecPos==mDataSize;
	}
	//判断当前数据段是否接收完成
	public boolean isPieceDataRecComplete(){
		return mPieceDataRecPos==mPieceDataSize;
	}
	//判断是否有包丢失
	public boolean isLostPacket(){
		return mLostPacket;
	}
	//解包,可支持多包，data必须要有数据
	public boolean unpackPiecePackets(byte[] data){
		if(null==data||data.length==0)return false;
		// A first packet needs the sequence byte, two piece-size bytes and two total-size bytes.
		if(data[0]==0&&data.length<5){
			Log.w(TAG, "Invalid package!!"+" length="+data.length);
			return false;
		}
		//包序号
		int currentPacketNum=data[0];		
		//数据分布总长度
		int dataSize=data.length-1;
		//数据存储起始位置
		int srcPos=1;
		mPrePacketNum=mPacketNum;
		//首包
		if(currentPacketNum==0){
			byte[] dBytes=new byte[2];
			// The total length and buffer are set only while mDataSize is still 0. Later packets
			// numbered 0 start a new piece that appends to the same buffer rather than a new
			// message.
			if(mDataSize==0){
				System.arraycopy(data, 3, dBytes, 0, 2);
				mDataSize=ZalvazoBleUtils.bytes2Short(dBytes);
				//数据长度校验
				if(mDataSize>4096||mDataSize<1){
					Log.w(TAG, "Invalid package!!"+" datasize="+mDataSize);
					return false;
				}
				mDataRecPos=0;
				mData=new byte[mDataSize];
			}			
			resetPieceDataCounter();
			System.arraycopy(data, 1, dBytes, 0, 2);
			mPieceDataSize=ZalvazoBleUtils.bytes2Short(dBytes);
			srcPos=5;
			//首包的数据长度按固定包长计算
			dataSize=Math.min(PACKET_LENGTH, data.length)-srcPos;
		}
		if(mDataRecPos>mDataSize||mDataSize<1){
			Log.w(TAG, "Invalid package: RecPos="+mDataRecPos+"/"+mDataSize);
			return false;
		}
		// Clamps to the remaining space. Example: with mDataSize 30, mDataRecPos 19 and a 20-byte
		// packet, 19 payload bytes become 11.
		if(mDataRecPos+dataSize>=mDataSize){
			dataSize=mDataSize-mDataRecPos;
		}
		System.arraycopy(data, srcPos,mData , mDataRecPos, dataSize);
		
		mPacketNum=currentPacketNum&0xFF;
		mDataRecPos+=dataSize;
		mPieceDataRecPos+=dataSize;
		// A gap is only flagged. The payload is still written at the current position, so later
		// data shifts into the missing slot.
		if(mPacketNum!=(mPrePacketNum+1)){
			mLostPacket=true;
			Log.w(TAG, "Lost packets!!"+" currentNum="+currentPacketNum+" previousNum="+mPrePacketNum);	
		}	
		ZalvazoBleUtils.LOG_D(TAG,String.format("Recieved= %d/%d PieceDataRecieved:%d %d/%d  ",mDataRecPos,mDataSize,mPieceDataRecPos,mPieceDataSize,mPacketNum));	
		ZalvazoBleUtils.LOG_D(TAG,"Recieved packet:  "+ZalvazoBleUtils.bytes2HexStr(data));	
		return true;
	}
	//解包,可支持多包，data必须要有数据
	public boolean unpackPacket(byte[] data, boolean ISENC_TRANSMIT, int PNUM, byte[] KEYs,byte[] IV1){
		if(null==data||data.length==0)return false;
		// A first packet needs at least the sequence byte and the two-byte total length.
		if(data[0]==0&&data.length<3){
			Log.w(TAG, "Invalid package!!"+" length="+data.length);
			return false;
		}
		//包序号
		int currentPacketNum=data[0];
		//数据分布总长度
		int dataSize=data.length-1;
		//数据存储起始位置
		int srcPos=1;
		mPrePacketNum=mPacketNum;
		//首包
		if(currentPacketNum==0){
			byte[] dBytes=new byte[2];
			System.arraycopy(data, 1, dBytes, 0, 2);
			mDataSize=ZalvazoBleUtils.bytes2Short(dBytes);
			//数据长度校验
			if(mDataSize>4096||mDataSize<1){
				Log.w(TAG, "Invalid package!!"+" datasize="+mDataSize);
				return false;
			}
			dataSize-=2;			
			mData=new byte[mDataSize];
			mDataRecPos=0;
			srcPos=3;
			resetPieceDataCounter();
			//向量：IV1 + 包序号 + 数据长度 + PNUM
			IV = new byte[16];
			byte[] pnum = ZalvazoBleUtils.int2Bytes(PNUM);
			System.arraycopy(IV1, 0, IV, 0, IV1.length);
			System.arraycopy(dBytes, 0, IV, IV1.length+1, 2);
			System.arraycopy(pnum, 0, IV, IV1.length+3, 4);
		}
		ZalvazoBleUtils.LOG_D(TAG,"Recieved packets= "+currentPacketNum+" dataSize= "+(mDataRecPos+dataSize)+"/"+mDataSize);
		ZalvazoBleUtils.LOG_D(TAG,"Recieved packet:  "+ZalvazoBleUtils.bytes2HexStr(data));	
		if(mDataRecPos>mDataSize||mDataSize<1){
			Log.w(TAG, "Invalid package: RecPos="+mDataRecPos+"/"+mDataSize);
			return false;
		}
		//本包中实际写入的数据量
		int availableDataSize;
		if(mDataRecPos+dataSize<mDataSize){
			availableDataSize=dataSize;
		}else{
			availableDataSize=mDataSize-mDataRecPos;
		}
		if(ISENC_TRANSMIT == true) {
			// The whole payload is decrypted, but only availableDataSize bytes of the result are
			// kept.
			byte[] enData = new byte[dataSize];
			System.arraycopy(data, srcPos, enData, 0, dataSize);
			// Each packet has its own IV, differing only in the sequence byte at IV1.length.
			IV[IV1.length] = (byte) currentPacketNum;
			byte[] deData = AES.decrypt_Ofb128(enData, KEYs, IV);
			ZalvazoBleUtils.LOG_V(TAG,"<<原数据："+ZalvazoBleUtils.bytes2HexStr(enData));
			ZalvazoBleUtils.LOG_V(TAG,"<<向量："+ZalvazoBleUtils.bytes2HexStr(IV));
			ZalvazoBleUtils.LOG_V(TAG,"<<解密数据："+ZalvazoBleUtils.bytes2HexStr(deData));
			System.arraycopy(deData, 0, mData, mDataRecPos, availableDataSize);
		}else System.arraycopy(data, srcPos,mData , mDataRecPos, availableDataSize);
		// Masking gives 0–255 for the continuity check. The comparison uses prev+1 without
		// wrapping, so packet 0 after 255 is flagged unless a reset happened.
		mPacketNum=currentPacketNum&0xFF;
		mDataRecPos+=availableDataSize;
		if(mPacketNum!=(mPrePacketNum+1)){
			mLostPacket=true;
			Log.w(TAG, "Lost packets!!"+" currentNum="+currentPacketNum+" previousNum="+mPrePacketNum);
		}
		return true;
	}
	//不加密的解包
	public boolean unpackPacket1(byte[] data){
		if(null==data||data.length==0)return false;
		if(data[0]==0&&data.length<3){
			Log.w(TAG, "Invalid package!!"+" length="+data.length);
			return false;
		}
		//包序号
		int currentPacketNum=data[0];
		//数据分布总长度
		int dataSize=data.length-1;
		//数据存储起始位置
		int srcPos=1;
		mPrePacketNum=mPacketNum;
		//首包
		if(currentPacketNum==0){
			byte[] dBytes=new byte[2];
			System.arraycopy(data, 1, dBytes, 0, 2);
			mDataSize=ZalvazoBleUtils.bytes2Short(dBytes);
			//数据长度校验
			if(mDataSize>4096||mDataSize<1){
				Log.w(TAG, "Invalid package!!"+" datasize="+mDataSize);
				return false;
			}
			dataSize-=2;
			mData=new byte[mDataSize];
			mDataRecPos=0;
			srcPos=3;
			resetPieceDataCounter();
		}
		// The logged size is the position after this packet before clamping, so it can exceed
		// mDataSize on the last packet.
		ZalvazoBleUtils.LOG_D(TAG,"Recieved packets= "+currentPacketNum+" dataSize= "+(mDataRecPos+dataSize)+"/"+mDataSize);
		ZalvazoBleUtils.LOG_D(TAG,"Recieved packet:  "+ZalvazoBleUtils.bytes2HexStr(data));
		if(mDataRecPos>mDataSize||mDataSize<1){
			Log.w(TAG, "Invalid package: RecPos="+mDataRecPos+"/"+mDataSize);
			return false;
		}
		if(mDataRecPos+dataSize>=mDataSize){
			dataSize=mDataSize-mDataRecPos;
		}
		System.arraycopy(data, srcPos,mData , mDataRecPos, dataSize);
		mPacketNum=currentPacketNum&0xFF;
		mDataRecPos+=dataSize;
		if(mPacketNum!=(mPrePacketNum+1)){
			mLostPacket=true;
			Log.w(TAG, "Lost packets!!"+" currentNum="+currentPacketNum+" previousNum="+mPrePacketNum);
		}
		return true;
	}

}
