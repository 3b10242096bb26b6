/*
 * Wraps one paired BLE token and turns high-level calls (PIN checks, property reads, object and
 * container maps, key use) into framed commands sent through iTokenCmd. Public wrappers build a
 * small payload and pass a byte selector to a varargs dispatcher such as GetData, Auth or
 * GetRecord, which casts its arguments and calls a private builder. Each builder prepends a 4-byte
 * header (instruction, parameter, two length bytes) and calls Execute. Execute adds the timestamp
 * and file-name prefix and transmits, then detect turns the reply status into a return code.
 * Several readers repeat requests in fixed-size pages and join the pieces.
 */
package com.valtador.token;

import cn.zalvazo.app.SenseKeyDev;
import cn.zalvazo.ble.ZalvazoBleUtils;

import com.valtador.ble.iTokenCmd;
import com.valtador.encrypt.BleConnectCallback;
import com.valtador.encrypt.DynByteArray;
import com.valtador.encrypt.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class Token 
{
	/**
	 * Copied from the device at construction so callers can tell tokens apart without reaching
	 * into iTokenCmd.
	 */
	public String addr;
	private String TAG = "Token";
	
	/**
	 * Single instruction byte sent for every request; the real command travels inside the payload
	 * built by the private builders.
	 */
	public final static byte ins_execute = 0x37;		 			//传输应用 
	public final static byte param_execute = 0x00;					
	public final static int  ADMIN_PIN_ID=1;
	public final static int  USER_PIN_ID=0;
	
	/**
	 * These values double as the selector bytes GetData and SetData switch on (0 to 4), so they
	 * must stay equal to those case labels.
	 */
	public final static int PROPERTY_TOKEN_ID = 0;	
	public final static int PROPERTY_TOKEN_CONFIG = 1;	
	public final static int PROPERTY_TOKEN_CACHE = 2;	
	public final static int PROPERTY_ORG_ID = 3;	
	public final static int PROPERTY_TOKEN_NAME = 4;	
	
	/**
	 * Property IDs for objects; only PROPERTY_OBJECT_VALUE changes behaviour, switching
	 * GetObjectProperty to paged reads.
	 */
	public final static int PROPERTY_OBJECT_ID = 0;	
	public final static int PROPERTY_OBJECT_VALUE = 1;	
	public final static int PROPERTY_OBJECT_DIGIT = 2;	
	
	/**
	 * Sole transport for this token; every framed command and every connection call goes through
	 * it.
	 */
	private iTokenCmd tokencmd = null;
	/**
	 * High-nibble type tags for an object index: a 12-bit slot number is ORed with one of these,
	 * so 0x1005 means slot 5 of the 0x1000 type.
	 */
	public static final short OBJECT_BASE_VKEY	= 0x0000;
	public static final short OBJECT_BASE_PKEY	= 0x1000;
	public static final short OBJECT_BASE_CERT	= 0x2000;
	public static final short OBJECT_BASE_EDATA	= 0x3000;

	/**
	 * Isolates the type nibble; the low 12 bits (~mask) are the slot number sent to the token.
	 */
	public static final short OBJECT_TYPE_MASK = (short)0xF000;

	public static final int KEY_SPEC_NULL      = 0x00;
	public static final int KEY_SPEC_EXCHANGE  = 0x01;
	public static final int KEY_SPEC_SIGNATURE = 0x02;

	/**
	 * Size of the index field in a GetIndex reply, checked against its length prefix.
	 */
	private static final int INDEX_LEN = 2;
	/**
	 * Byte size of one container-map record; GetSignCertIndex reads its flag and index at fixed
	 * offsets inside it.
	 */
	private static final int CONTAINER_LEN = 48;
	/**
	 * Byte size of one object-map record: a 16-byte ID, two further bytes, then a 2-byte flag at
	 * offsets 18 and 19.
	 */
	private static final int OBJECT_LEN = (22-2);
	
	public static final int CONTAINER_INDEX_NULL = -1;
	public static final int OBJECT_INDEX_NULL = -1;
	
	/**
	 * Written into every request after the timestamp; its bytes must fit in the 16 bytes that end
	 * where the payload begins.
	 */
	private String fileName = "auth.evx";
	public Token(TokenManager tokenMgr, SenseKeyDev device, BleConnectCallback connectCallback) 
	{
		// The iTokenCmd built here keeps the manager, device and connection callback for all later
		// commands.
		addr = device.addr;
		tokencmd = new iTokenCmd(tokenMgr, device, connectCallback);
	}
		
	/**
	 * Synchronized so two threads never interleave frames on the same token link.
	 */
	public synchronized int Execute(byte[] indat,DynByteArray outdat)
	{
		// Frame layout is 4 timestamp bytes, 16 bytes starting with the file name, then indat at
		// offset 20; a 4-byte command gives a 24-byte frame.
		int datlen = 16 + 4  + indat.length;     //应用身份校验产品认证  源数据
		byte[] apdu = new byte[datlen];
		for(int i = 0;i < 16;i++)
			apdu[i] = 0;
		//1、生成时间戳
		long time = System.currentTimeMillis() / 1000;
		
		
		// Only the first 4 bytes of the array from long2Bytes are kept, leaving room for the file
		// name from offset 4.
		System.arraycopy(ZalvazoBleUtils.long2Bytes(time), 0, apdu, 0 , 4);
				
		//2、写入
		System.arraycopy(fileName.getBytes(), 0, apdu, 4, fileName.length());
		System.arraycopy(indat, 0, apdu, 16 + 4, indat.length);
		// ret reports transport success; the token's own status is still inside outdat and is read
		// by detect.
		int ret = tokencmd.CmdTransmit(ins_execute, param_execute, apdu,outdat);
		ZalvazoBleUtils.LOG_V(TAG, "执行返回数据：" + ZalvazoBleUtils.bytes2HexStr(outdat.getData()));
		return ret;
	}
	 /**
	  * Only runs when the transport call succeeded: it reads a little-endian status from the first
	  * two reply bytes. On status 0 the status is stripped. Otherwise the status becomes the
	  * return value. A transport error passes through unchanged.
	  */
	 private int detect(int ret,DynByteArray out){
			if(0 == ret){
				byte[] result = out.getData();
		 		if(null == result)
		 			return ErrorCode.TOKEN_NO_RESULT;
		 		
		 		// Little-endian: reply bytes 0x09 0x80 give 0x8009.
		 		int errorcode = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
		 		ZalvazoBleUtils.LOG_V(TAG, "通信成功，底层返回错误码：" + errorcode);
		 		if(0!=errorcode){
		 			// This token status is reported as the library's SESSION_NOT_LOGIN code
		 			// instead of the raw value.
		 			if(errorcode == 0x8009)
		 				errorcode = ErrorCode.SESSION_NOT_LOGIN;
		 			ret = errorcode;
		 		}else{
		 			//如果有数据返回了，取结果，返回
		 			int len = out.getData().length - 2;
		 			byte[] payload = new byte[len];
		 			System.arraycopy(result, 2, payload, 0, len);
		 			out.setData(payload);
		 		}
			}	
			return ret;
		}
	 
	 /**
	  * Asks iTokenCmd for the live link state; nothing is cached here.
	  */
	 public boolean isConnect(){
		 return tokencmd.isConnected();
	 }
	 
	 public int  getPreauthInfo(DynByteArray idm2, DynByteArray idd, DynByteArray iv0, DynByteArray userInfo){
		   return tokencmd.getPreauthInfo(idm2, idd, iv0, userInfo);
	   }
	   
	   public int getUserInfo(DynByteArray userInfo){
		   return tokencmd.getUserInfo(userInfo);
	   }
	   public int paird(byte[] vCode, String pairPin){
		   return tokencmd.paird(vCode, pairPin);
	   }
	   
	   public int connect(){		   
		   return tokencmd.connect();
	   }
	   
	   public int connectTemp(){		   
		   return tokencmd.connectTemp();
	   }
	   
	   /**
	    * A successful disconnect command alone is not trusted: the link is re-checked, and
	    * TOKEN_DISCONNECT_FAILED is returned if it is still up.
	    */
	   public int disConnect(){
		   int ret = tokencmd.disConnect();
		   if(0 == ret){
			   if(tokencmd.isConnected())
				   ret = ErrorCode.TOKEN_DISCONNECT_FAILED;
			   else 
				   ret = 0;
		   }
		   return ret;
	   }
		public int changePairPin(String oldPin, String newPin){
			return tokencmd.changePairPin(oldPin, newPin);
		}

		
	   
		/**
		 * Only the ID cases copy into out, and they need out to hold 8 bytes; the other cases
		 * report only the status code.
		 */
		public int GetTokenProperty(int proID,byte[] out)
		{
			int ret = 0;
			int rlen = 0;
			DynByteArray outdat = new DynByteArray();
			byte[] result = null;
			switch(proID)
			{
				case PROPERTY_TOKEN_ID:
					ret = this.GetData((byte)PROPERTY_TOKEN_ID,outdat);
					if(0!=ret)
					{
						return ret;
					}
					result = outdat.getData();
					// Body is length (2 bytes, little-endian) then data; 08 00 followed by 8 bytes
					// gives rlen 8, matching Long.SIZE/Byte.SIZE = 64/8.
					rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
					ZalvazoBleUtils.LOG_E(TAG, rlen + "读取tokenID：" + ZalvazoBleUtils.bytes2HexStr(result));
					if(Long.SIZE/Byte.SIZE == rlen)
					{
						System.arraycopy(result, 2, out, 0, rlen);
						return 0;
					}else
					{
						return ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
					}
///////配置					
				case PROPERTY_TOKEN_CONFIG://Token运行模式
					ret = this.GetData((byte)PROPERTY_TOKEN_CONFIG,outdat);
					break;
					
				case PROPERTY_TOKEN_CACHE://剩余可用缓存空间
					ret = this.GetData((byte)PROPERTY_TOKEN_CACHE,outdat);
					break;

				case PROPERTY_ORG_ID:	//获取Token所属的OrgID
					ret = this.GetData((byte)PROPERTY_ORG_ID,outdat);
					if(0!=ret)
					{
						return ret;
					}
					result = outdat.getData();
					rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
					if(Long.SIZE/Byte.SIZE == rlen)
					{
						System.arraycopy(result, 2, out, 0, rlen);
						return 0;
					}else
					{
						return ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
					}
					
				case PROPERTY_TOKEN_NAME:
					ret = this.GetData((byte)PROPERTY_TOKEN_NAME,outdat);
					break;
				
       // Any proID outside the known constants fails without contacting the token.
       default:
            return ErrorCode.TOKEN_NO_COMMAND;
       }
		return ret;
		}	
		
    /**
     * Only org ID and name can be written; org ID must be exactly 8 bytes, checked through size.
     */
    int SetTokenProperty(int token,int proID,byte[]proDat,int size)
    {
	    	int ret = 0;
	    	
	    	switch(proID)
	    	{
	    		case PROPERTY_ORG_ID:
	    			// The org ID length is enforced here because SetOrgID sends a fixed 8-byte
	    			// length in its header.
	    			if(size!=Long.SIZE/Byte.SIZE)
	    				return ErrorCode.TOKEN_INDATA_LEN_ERROR;
	                ret = this.SetData((byte)PROPERTY_ORG_ID, proDat);
	                break;
	                
	    		case PROPERTY_TOKEN_NAME:
		            ret = this.SetData((byte)PROPERTY_TOKEN_NAME, proDat);
		            break;
		            
	    		default:
	    			return ErrorCode.TOKEN_NO_COMMAND;
	    	}
	    	return ret;
    }

//校验个人PIN码 
public int VerifyPin(int pinID, byte[]pinValue)
{
        int ret = 0;

        switch(pinID)
        {
        case USER_PIN_ID:
        		// The user PIN has no length check here; any length is passed on to the token.
        		ret = this.Auth((byte)USER_PIN_ID, pinValue);
                break;
                
        case ADMIN_PIN_ID:
                // An admin PIN that is not exactly 10 bytes is rejected locally, before anything
                // is sent.
                if(pinValue.length != 10)
                    return ErrorCode.TOKEN_INDATA_LEN_ERROR;
                ret = this.Auth((byte)ADMIN_PIN_ID, pinValue);
                break;

        default:
                return ErrorCode.TOKEN_NO_COMMAND;
        }

        return ret;
}

/**
 * Auth switches on this Command constant, so it reaches UnVerify only when its value equals that
 * case label (2).
 */
public int UnverifyPin(){
	return this.Auth(Command.param_auth_no);

}


/**
 * challenge must hold at least 10 bytes; the reply body must declare exactly 10 or
 * TOKEN_OUTDATA_LEN_ERROR is returned.
 */
int GetUnblockChallenge(byte[] challenge)
{
	DynByteArray outdat = new DynByteArray();
	// Unblock uses the constant as its selector; case 0 sends the get-challenge command.
	int ret = this.Unblock(Command.param_unblock_getChallenge,outdat);	//GetUnblockChallenge
	
	if(0==ret)
    {	
		byte[] result = outdat.getData();
		int rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
		if(10 != rlen)
					ret = ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
		else
		{
			System.arraycopy(result, 2, challenge, 0, rlen);
		}
	}
	return ret;	
}
	
	
/**
 * Sends resp (the first respLen bytes) followed by newPin (the first newLen bytes) as one payload;
 * the two-argument UnblockUserPin builder adds the header.
 */
int UnblockUserPin(byte[] resp, int respLen,byte[] newPin, int newLen)
{
	byte[] in = new byte[respLen + newLen]; 
	System.arraycopy(resp, 0, in, 0, respLen);
	System.arraycopy(newPin, 0, in, respLen, newLen);
	
	// Overload resolution sends the byte[] to the private two-argument builder, not back to this
	// method.
	return this.Unblock(Command.param_unblock_userPin,in);
}


//修改个人PIN码 
public int ChangePin(int pinID, byte[] oldPin, int oldLen, byte[]newPin, int newLen)
{
        int ret=0;                
        // Old and new PIN go in one buffer, old first, so the token can split them by position.
        byte[] pins = new byte[oldLen+newLen];

        switch(pinID)
        {
        case USER_PIN_ID:
				System.arraycopy(oldPin, 0, pins, 0, oldLen);
				System.arraycopy(newPin, 0, pins, oldLen, newLen);
                ret= this.Change((byte)USER_PIN_ID, pins);
                break;
                
        case ADMIN_PIN_ID:
                // Admin PIN change needs both values at exactly 10 bytes; on a mismatch nothing is
                // sent.
                if(oldLen!=10 || newLen!=10)
                {
                        ret = ErrorCode.TOKEN_INDATA_LEN_ERROR;
                        break;
                }
                
				System.arraycopy(oldPin, 0, pins, 0, oldLen);
				System.arraycopy(newPin, 0, pins, oldLen, newLen);
                
                ret = this.Change((byte)ADMIN_PIN_ID, pins);
                break;

        default:
                // The buffer has already been allocated here but is not sent.
                ret = ErrorCode.TOKEN_NO_COMMAND;
        }

        return ret;
}

/**
 * Appends matching IDs to objIDlst without clearing it. oType is a bit number tested against each
 * record's flag, not an OBJECT_BASE_* tag. With no matching records the list is unchanged and 0 is
 * returned.
 */
public int EnumObject(List<byte[]> objIDlst, short oType)
{
		int ret = 0;
		DynByteArray out = new DynByteArray();
		byte[] in = new byte[4];
		// Page size in records; a reply with any other record count ends the loop.
		int each = 30;
		
		int outLen = 0;
		List<byte[]> datas = new ArrayList<byte[]>();
		
		do
		{
            // Bytes 0..1 hold the start position and bytes 2..3 the record count, both
            // little-endian. Each request starts after the records already read.
            in[0]=(byte)(outLen/OBJECT_LEN);
            in[1]=(byte)((outLen/OBJECT_LEN)>>8);
            in[2]=(byte)(each&0xFF) ;
            in[3]=(byte)(each>>8);
			// GetRecord dispatches on this Command constant; the case label it matches picks
			// ReadOMap.
			ret = GetRecord(Command.param_read_oMap,in,out);
			
			if(0==ret)
		    {	
				byte[] result = out.getData();
				int rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
				// A body that is not a whole number of 20-byte records aborts the whole listing.
				if(rlen%OBJECT_LEN!=0)
					return ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
				//每个对象信息长度20
            	outLen += rlen;
				byte[] data = new byte[rlen];
				System.arraycopy(result, 2, data, 0, rlen);
				datas.add(data);
            	
				// Example: 45 objects give 30 records, then 15 from start 30; 15 is not 30, so the
				// loop stops with outLen 900.
				if(rlen/OBJECT_LEN != each)
		    		break;
			}else
				return ret;
		}while(true);
		// Pages are joined in request order, so record i sits at i*OBJECT_LEN.
		byte[] outdata = new byte[outLen];
		int offset = 0;
		for(int j = 0;j < datas.size();j++){
			System.arraycopy(datas.get(j), 0, outdata, offset, datas.get(j).length);
			offset += datas.get(j).length;
		}
		if(outLen%OBJECT_LEN != 0)
			return ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
		
		int len = outdata.length / OBJECT_LEN;
		for(int i = 0; i < len; i++)
		{
			// Flag is bytes 18 and 19 of each record, low byte first.
			short flag = (short) (outdata[i*OBJECT_LEN+18] + (outdata[i*OBJECT_LEN+19]<<8));
			// For oType 2 the mask is 1<<2 = 0x0004; a record whose flag has that bit contributes
			// its ID.
			int has = (1 << oType) & flag;
			if(has != 0){
				byte[] objID = new byte[16];
				// The object ID is the first 16 bytes of the record.
				System.arraycopy(outdata, i*OBJECT_LEN, objID, 0, 16);
				objIDlst.add(objID);
			}
		}

		return ret;
}
	

/**
 * objID must be at most 16 bytes; shorter IDs leave zero padding before the type field. On success
 * oindex (2 bytes, little-endian) holds the slot number ORed with objtype.
 */
public int getObjectIndex(byte[] objID,short objtype, byte[] oindex){
	   DynByteArray outdat = new DynByteArray();

       // 16 ID bytes plus the 2-byte type, matching the length 18 the GetObjectIndex builder puts
       // in its header.
       byte[] indat = new byte[INDEX_LEN+16];

		System.arraycopy(objID, 0, indat, 0, objID.length);
       indat[16] = (byte)(objtype&0xFF) ;
       indat[17] = (byte)((objtype>>8)&0xFF);  
              
       // The selector constant must equal the GetIndex case that calls GetObjectIndex.
       int ret = this.GetIndex(Command.param_object_index,indat,outdat); 
       
       if(0==ret)
       {
          byte[] result = outdat.getData();         
          ZalvazoBleUtils.LOG_E(TAG, "获取索引返回结果：" + ZalvazoBleUtils.bytes2HexStr(result));
	      
	   	   int rlen = (result[1]<<8)+result[0];
	   	   // Any declared length other than 2 is reported as TOKEN_OUTDATA_LEN_ERROR and oindex is
	   	   // left untouched.
	   	   if(INDEX_LEN==rlen)
	   	   {
	   		   short objindex = (short) ( (result[2]&0xFF) + (result[3]<<8) ) ;  
	
	   		   // Example: slot 0x0005 with objtype 0x1000 gives 0x1005, stored as {0x05, 0x10},
	   		   // ready for the property and key methods.
	   		   short oIndex = (short) (objindex | objtype);
	   		   
	   		  oindex[0] = (byte) (oIndex&0xFF);
	   		  oindex[1] = (byte) ((oIndex>>8)&0xFF);
	   		  ret = 0;
	   	   }else
	   		  ret = ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
       }
       return ret;
}

//设置对象属性
int SetObjectProperty(short oindex, int proID,byte[]proDat,int size)
{
	int ret = 0 ;
	// Drops the type nibble: 0x1005 becomes slot 5, the only part the token needs.
	int para = oindex&~(Token.OBJECT_TYPE_MASK);
	
	// Layout is slot (0..1), zero (2..3), proID (4..5), two more bytes (6..7), then proDat from
	// offset 8; size must not exceed proDat.length.
	byte[] in = new byte[proDat.length + 10];

    in[0] = (byte) (para&0xFF) ;
    in[1] = (byte) ((para>>8)&0xFF);
    	
    in[2] =  0;
    in[3] =  0;
    
    in[4] = (byte) (proID&0xFF) ;
    in[5] = (byte) ((proID>>8)&0xFF) ;
       
    if(proID != PROPERTY_OBJECT_VALUE)
    {
		in[6] =  0;
		in[7] =  0;
		in[8] = 0;
		in[9] =  0;
	}

	// The payload starts at offset 8 in both branches.
	System.arraycopy(proDat, 0, in, 8, size);
	ret = this.SetProperty(Command.param_set_objProperty,in);
	
	return ret  ;
	
}

/**
 * For the value property, out receives the joined data with length prefixes removed. For any other
 * property, out gets the reply body as detect left it, still starting with its 2-byte length.
 */
public int GetObjectProperty(short oindex, int proID,DynByteArray out)
{
	int ret = 0 ;
	// For the defined tags (up to 0x3000) this gives 0 to 3; 0x2003 gives type 2 and slot 3.
	short oType = (short) ((oindex&Token.OBJECT_TYPE_MASK) >> 12); 
	int para = oindex&~(Token.OBJECT_TYPE_MASK);
	
	byte[] in = new byte[10];

    in[0] = (byte) (para&0xFF) ;
    in[1] = (byte) ((para>>8)&0xFF);
    	
    in[2] =  (byte) (oType&0xFF) ;
    in[3] =  (byte) ((oType>>8)&0xFF) ;
    
    in[4] = (byte) (proID&0xFF);
    in[5] = (byte) ((proID>>8)&0xFF);
    
    if(proID == Token.PROPERTY_OBJECT_VALUE)
    {
    	// Value is read in 512-byte chunks; bytes 6 and 7 carry the byte offset and bytes 8 and 9
    	// the chunk size (0x0200 = 512, little-endian).
    	int length = 512;
    	
    	int rlen ;
    	int outLen = 0;
    	int count = 0;
    	List<byte[]> datas = new ArrayList<byte[]>();
		DynByteArray chunk = new DynByteArray();
		do 
		{
			// Offset for chunk n is n*512, so chunk 1 asks from 0x0200.
			in[6] =  (byte) (count*length&0xFF);
			in[7] =  (byte) ((count*length>>8)&0xFF);
			
        	in[8] =  (byte) (0);
        	in[9] =  (byte) (2);
        	
    		ret = GetProperty(Command.param_get_objProperty,in,chunk);
    		
    		if(0!=ret)
    			return ret;
    		
    		byte[] result = chunk.getData();
    			
    		rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);			
    		
    		outLen += rlen;
			byte[] data = new byte[rlen];
			System.arraycopy(result, 2, data, 0, rlen);
			datas.add(data);
    			
    		count ++;
		}while(rlen == length);
		
		byte[] outdata = new byte[outLen];
		for(int j = 0;j < datas.size();j++){
			// Chunk j is placed at j*512, which holds because every chunk except the last is
			// exactly 512 bytes.
			System.arraycopy(datas.get(j), 0, outdata, j*length, datas.get(j).length);
		}
		out.setData(outdata);    			
    }else
    {
    	// Non-value properties are read in one request with offset and size left zero.
    	in[6] = 0;
    	in[7] =  0;
    	in[8] =  0;
    	in[9] =  0;
    	ret = GetProperty(Command.param_get_objProperty,in,out);
    }
    
	return ret ;
}

/**
 * Sends the slot number (the low 12 bits of oindex) then the data. On success outdat is replaced
 * by the bare result; an empty result returns TOKEN_OUTDATA_LEN_ERROR.
 */
public int VKeyDecrypt(short oindex, byte[] indat, DynByteArray outdat)
{
	int ret=0;

	// The type nibble is cleared, so 0x0003 and 0x1003 both address slot 3.
	short index = (short) (oindex&(short)0xFFF);
    byte[] in = new byte[indat.length+2];
    in[0] = (byte) (index&0xFF);
    in[1] = (byte) ((index>>8)&0xFF);
	System.arraycopy(indat, 0, in, 2, indat.length);
	
	// Crypt uses this constant as its selector; case 0 builds the VKeyCrypt command.
	ret = Crypt(Command.param_crypt_vkey,in,outdat);	//VKEY_DECRYPT
	
	if(0==ret)
    {	
		byte[] result = outdat.getData();
		int rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
		if(0 == rlen)
					ret = ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
		else
		{
           byte[] out = new byte[rlen];
           System.arraycopy(result, 2, out, 0, rlen);
           outdat.setData(out);
		}
	}
	return ret;	
}

/**
 * Same framing and result handling as VKeyDecrypt, but sent as the sign command; the private
 * two-argument VKeySign does the framing.
 */
public int VKeySign(short oindex, byte[] indat, DynByteArray out)
{
	int ret=0;

	short index = (short) (oindex&(short)0xFFF);
    byte[] in = new byte[indat.length+2];
    in[0] = (byte) (index&0xFF);
    in[1] = (byte) ((index>>8)&0xFF);
	System.arraycopy(indat, 0, in, 2, indat.length);
	
	// Overload resolution picks the private VKeySign(byte[], DynByteArray) builder through Crypt,
	// not this method.
	ret = Crypt(Command.param_sign_vkey,in,out);	//VKEY_SIGN
	
	if(0==ret)
    {	
		byte[] result = out.getData();
		int rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
		if(0 == rlen )
					ret = ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
		else
		{
	           byte[] sign = new byte[rlen];
	           System.arraycopy(result, 2, sign, 0, rlen);
	           out.setData(sign);
		}
	}
	return ret;	
}

/**
 * Reads the container map from its first record, up to 30 records a request. Each record is
 * CONTAINER_LEN = 48 bytes. Copies the 2-byte index of the first record whose flag test passes into
 * c_index. Returns -250 if no record passes.
 */
public int GetSignCertIndex(byte[] c_index){//签名证书容器索引  						
			int ret = 0;
			DynByteArray out = new DynByteArray();
			byte[] in = new byte[4];
			int each = 30;
			
			int outLen = 0;
			List<byte[]> datas = new ArrayList<byte[]>();
			
			do
			{
	            // Every request asks for records starting at position 0.
	            in[0]=(byte)0;
	            in[1]=(byte)0;
	            in[2]=(byte)(each&0xFF) ;
	            in[3]=(byte)(each>>8);
				ret = GetRecord(Command.param_read_cMap,in,out);
				
				if(0==ret)
			    {	
					byte[] result = out.getData();
					int rlen = (result[0]&0xFF) + ((result[1] << 8)&0xFF00);
					// Container records are 48 bytes; a body of any other multiple aborts the
					// search.
					if(rlen%CONTAINER_LEN!=0)
						return ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
	            	outLen += rlen;
					byte[] data = new byte[rlen];
					System.arraycopy(result, 2, data, 0, rlen);
					datas.add(data);
	            	
					if(rlen/OBJECT_LEN != each)
			    		break;
				}else
					return ret;
			}while(true);
			byte[] outdata = new byte[outLen];
			int offset = 0;
			for(int j = 0;j < datas.size();j++){
				System.arraycopy(datas.get(j), 0, outdata, offset, datas.get(j).length);
				offset += datas.get(j).length;
			}
			if(outLen%CONTAINER_LEN != 0)
				return ErrorCode.TOKEN_OUTDATA_LEN_ERROR;
			
			// Records are scanned in order, so the first match wins even if later records also
			// pass.
			int len = outdata.length / CONTAINER_LEN;
			for(int i = 0; i < len; i++)
			{
				// Flag is a little-endian 32-bit value at bytes 40 to 43 of each record; for
				// record 2 those are bytes 136 to 139 of outdata.
				int flag = (outdata[(i+1)*CONTAINER_LEN-8]&0xFF)+((outdata[(i+1)*CONTAINER_LEN-7]&0xFF)<<8)+((outdata[(i+1)*CONTAINER_LEN-6]&0xFF)<<16)+(outdata[(i+1)*CONTAINER_LEN-5]<<24);//0x80000000

				// 0x80 << 24 is 0x80000000, so only the top bit of the record's last flag byte
				// decides the match.
				int flag0 = flag&(0x80 << 24);
				if((flag0&0x80000000) != 0){
					// The 2-byte index is the last two bytes of the 48-byte record (offsets 46 and
					// 47).
					System.arraycopy(outdata, i*CONTAINER_LEN+46, c_index, 0, 2);	
					return 0;
				}
			}
			

			return ErrorCode.TOKEN_NO_RESULT;

	}

/**
 * args[0] must be a boxed Byte: an int argument would box to Integer and the cast would throw
 * ClassCastException. args[1] must be a DynByteArray.
 */
public int GetData(Object... args)
{
	byte type = (Byte) args[0];
	switch(type)
	{
		case 0:
			return this.GetTokenID((DynByteArray)args[1]);
			
		case 1:
			return this.GetTokenConfig((DynByteArray)args[1]);
			
		case 2:
			return this.GetTokenCache((DynByteArray)args[1]);
			
		case 3:
			return this.GetOrgID((DynByteArray)args[1]);
			
		case 4:
			return this.GetTokenName((DynByteArray)args[1]);
			
		
	}
	return ErrorCode.TOKEN_NO_COMMAND;
}
	private int GetTokenID(DynByteArray outdat)
	{
         // Fixed 4-byte command with a zero length field, because these reads send no payload.
         byte[] in = {Command.ins_get_data,Command.param_get_tokenID,0,0};         
   		 int ret = this.Execute(in,outdat);
         ret = detect(ret, outdat);
         return ret;
	}
	
	private int GetTokenConfig(DynByteArray outdat)
	{
         byte[] in = {Command.ins_get_data,Command.param_get_tokenConfig,0,0};
         int ret = this.Execute(in,outdat);
         ret = detect(ret, outdat);
         return ret;
	}
	
	private int GetTokenCache(DynByteArray outdat)
	{
         byte[] in = {Command.ins_get_data,Command.param_get_cacheFile,0,0};
		 int ret = this.Execute(in,outdat);
         ret = detect(ret, outdat);
         return ret;
	}
	
	private int GetOrgID(DynByteArray outdat)
    {
		 byte[] in = {Command.ins_get_data,Command.param_get_orgId,0,0};
		 int ret = this.Execute(in,outdat);
         ret = detect(ret, outdat);
         return ret;
    }
	private int GetTokenName(DynByteArray outdat)
    { 
        byte[] in = {Command.ins_get_data,Command.param_get_tokenName,0,0};
		int ret = this.Execute(in,outdat);
        ret = detect(ret, outdat);
        return ret;
    }
	
	
	
	/**
	 * Only selectors 3 (org ID) and 4 (name) are writable; a reply body is received in a local
	 * buffer and dropped, so callers get just the status.
	 */
	public int SetData(Object... args)
	{
		byte type = (Byte) args[0];
		DynByteArray out = new DynByteArray();
		
		switch(type)
		{			
			case 3:
				return this.SetOrgID((byte[])args[1], out);
				
			case 4:
				return this.SetTokenName((byte[])args[1], out);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	
	private int SetOrgID(byte[] in,DynByteArray outdat)
    {
	
		   // The payload follows the 4-byte header unchanged.
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_set_data;
	        indat[1] = Command.param_set_orgId;
	        // The length field is a fixed 8, matching the 8-byte org ID check in SetTokenProperty.
	        indat[2] = (byte) 0x08;
	        indat[3] = (byte) 0x00;		        
			System.arraycopy(in, 0, indat, 4, in.length);
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	
	private int SetTokenName(byte[] in,DynByteArray outdat)
	{
       
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_set_data;
	        indat[1] = Command.param_set_tokenName;
	        // The name's real length goes in the header, little-endian.
	        indat[2] = (byte) (in.length & 0xff) ;
	        indat[3] = (byte) (in.length >> 8 & 0xff) ;
			System.arraycopy(in, 0, indat, 4, in.length);    
	        
	       int ret = this.Execute(indat,outdat);
	       ret = detect(ret, outdat);
            return ret;
	}
	
	/**
	 * Selectors 0 and 1 verify the user or admin PIN from args[1]; selector 2 needs no second
	 * argument.
	 */
	private int Auth(Object... args)
	{
		byte type = (Byte) args[0];
		DynByteArray out = new DynByteArray();
		
		switch(type)
		{			
			case 0:
				return this.VerifyUserPin((byte[])args[1], out);
				
			case 1:
				return this.VerifyAdminPin((byte[])args[1], out);
				
			case 2:
				return this.UnVerify(out);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int VerifyUserPin(byte[] in,DynByteArray outdat)
    {
	
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_auth;
	        indat[1] = Command.param_auth_user;
	        // Header length bytes here are fixed values, not in.length.
	        indat[2] = (byte) 0x08;
	        indat[3] = (byte) 0x00;		        
			System.arraycopy(in, 0, indat, 4, in.length);
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	
	private int VerifyAdminPin(byte[] in,DynByteArray outdat)
    {
	
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_auth;
	        indat[1] = Command.param_auth_admin;
	        indat[2] = (byte) 0x10;
	        indat[3] = (byte) 0x00;		        
			System.arraycopy(in, 0, indat, 4, in.length);
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	
	private int UnVerify(DynByteArray outdat)
    {
        // Header-only command with no payload.
        byte[] indat = {Command.ins_auth,Command.param_auth_no,0,0};		       
 
        int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
    }
	/**
	 * Selector 0 expects a DynByteArray in args[1] for the challenge; selector 1 expects the
	 * combined response-and-new-PIN bytes.
	 */
	public int Unblock(Object... args)
	{
		byte type = (Byte) args[0];
		DynByteArray out = new DynByteArray();
		
		switch(type)
		{			
			case 0:
				return this.GetChallenge((DynByteArray)args[1]);
				
			case 1:
				return this.UnblockUserPin((byte[])args[1], out);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	private int GetChallenge(DynByteArray outdat)
    {
        byte[] indat = {Command.ins_unblock,Command.param_unblock_getChallenge,0,0};		   
	        
       int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
    }
	private int UnblockUserPin(byte[] in,DynByteArray outdat)
    {

		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_unblock;
	        indat[1] =  Command.param_unblock_userPin;
	        indat[2] =  0x18;
	        indat[3] =  0;
			System.arraycopy(in, 0, indat, 4, in.length);       
	        
	       int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
            return ret;
    }
	/**
	 * The PIN buffer in args[1] must already hold old then new PIN, as ChangePin builds it.
	 */
	public int Change(Object... args)
	{
		byte type = (Byte) args[0];
		DynByteArray out = new DynByteArray();
		
		switch(type)
		{			
			case 0:
				return this.changeUserPin((byte[])args[1], out);
				
			case 1:
				return this.changeAdminPin((byte[])args[1], out);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int changeUserPin(byte[] in,DynByteArray outdat)
    {

		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_Change;
	        indat[1] =  Command.param_Change_userPin;
	        indat[2] =  0x10;
	        indat[3] =  0;
			System.arraycopy(in, 0, indat, 4, in.length);       
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	private int changeAdminPin(byte[] in,DynByteArray outdat)
    {
        
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_Change;
	        indat[1] =  Command.param_Change_adminPin;
	        indat[2] =  0x20;
	        indat[3] =  0;
			System.arraycopy(in, 0, indat, 4, in.length);       
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	
	/**
	 * Both cases forward the caller's DynByteArray, so the paged readers receive each page's body
	 * directly.
	 */
	public int GetRecord(Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.ReadCMap((byte[])args[1], (DynByteArray)args[2]);
			  
			case 1:
				return this.ReadOMap((byte[])args[1], (DynByteArray)args[2]);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int ReadCMap(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_read_map;
        indat[1] = Command.param_read_cMap;		   
        // Length 4 matches the start and count request built by the map readers.
        indat[2] = 4;
        indat[3] = 0;		   
		
	    System.arraycopy(in, 0, indat, 4, in.length);
		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	private int ReadOMap(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_read_map;
        indat[1] = Command.param_read_oMap;		   
        indat[2] = 4;
        indat[3] = 0;		   
		
	    System.arraycopy(in, 0, indat, 4, in.length);
		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	/**
	 * Selector 0 sends a container lookup, 1 an object lookup; the object builder expects the
	 * 18-byte ID-plus-type request.
	 */
	public int GetIndex(Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.GetContainerIndex((byte[])args[1], (DynByteArray)args[2]);
			  
			case 1:
				return this.GetObjectIndex((byte[])args[1], (DynByteArray)args[2]);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int GetContainerIndex(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_get_index;
        indat[1] = Command.param_container_index;		   
        // The container lookup gives the request's real length, unlike the fixed 18 used for
        // objects.
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;

	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	private int GetObjectIndex(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_get_index;
        indat[1] = Command.param_object_index;		   
        indat[2] = 18;
        indat[3] = 0;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	/**
	 * Selector 0 creates a container and 1 an object; in both cases the payload's own length goes
	 * in the header.
	 */
	public int Create(Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.CreateContainer((byte[])args[1], (DynByteArray)args[2]);
			  
			case 1:
				return this.CreateObject((byte[])args[1], (DynByteArray)args[2]);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int CreateContainer(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

    	indat[0] = Command.ins_create;
        indat[1] = Command.param_create_container;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	private int CreateObject(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_create;
        indat[1] = Command.param_create_object;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	/**
	 * The delete builders put fixed lengths (2 for containers, 4 for objects) in the header,
	 * whatever the size of in.
	 */
	public int Delete(Object... args)
	{
		byte type = (Byte) args[0];
		DynByteArray out = new DynByteArray();
		
		switch(type)
		{			
			case 0:
				return this.DeleteContainter((byte[])args[1], out);
				
			case 1:
				return this.DeleteObject((byte[])args[1], out);
				
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int DeleteContainter(byte[] in,DynByteArray outdat)
    {
	
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_delete;
	        indat[1] = Command.param_delete_containter;
	        indat[2] = (byte) 0x02;
	        indat[3] = (byte) 0x00;		        
			System.arraycopy(in, 0, indat, 4, in.length);
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	
	private int DeleteObject(byte[] in,DynByteArray outdat)
    {
	
		   int inlen = in.length + 4;
		   byte[] indat = new byte[inlen];
	        indat[0] = Command.ins_delete;
	        indat[1] = Command.param_delete_object;
	        indat[2] = (byte) 0x04;
	        indat[3] = (byte) 0x00;		        
			System.arraycopy(in, 0, indat, 4, in.length);
	        
	        int ret = this.Execute(indat,outdat);
	        ret = detect(ret, outdat);
	        return ret;
    }
	/**
	 * Only selector 0 exists; any other value returns TOKEN_NO_COMMAND without sending.
	 */
	public int Generate(Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.GenerateKeyPair((byte[])args[1], (DynByteArray)args[2]);
			  
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int GenerateKeyPair(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_generate;
        indat[1] = Command.param_generate_keypair;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	/**
	 * Only selector 0 exists, for importing a key pair whose bytes come in args[1].
	 */
	public int Import(Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.ImportKeyPair((byte[])args[1], (DynByteArray)args[2]);
			  
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int ImportKeyPair(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_import;
        indat[1] = Command.param_import_keypair;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	/**
	 * SetObjectProperty reaches this with Command.param_set_objProperty, which must equal the
	 * single case label 0.
	 */
	public int  SetProperty(Object... args)
	{
		byte type = (Byte) args[0];
		DynByteArray out = new DynByteArray();
		
		switch(type)
		{			
			case 0:
			  return this.SetObjProperty((byte[])args[1], out);
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int SetObjProperty(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_setProperty;
        indat[1] = Command.param_set_objProperty;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	/**
	 * GetObjectProperty calls this once for each chunk, and the selector constant must equal case
	 * 0.
	 */
	public int GetProperty (Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.GetObjProperty((byte[])args[1], (DynByteArray)args[2]);
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int GetObjProperty (byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_getProperty;
        indat[1] = Command.param_get_objProperty;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	/**
	 * Selector 0 encrypts or decrypts and selector 1 signs; both reuse the caller's output buffer,
	 * which detect then strips of its status.
	 */
	public int Crypt(Object... args)
	{
		byte type = (Byte) args[0];
		
		switch(type)
		{			
			case 0:
			  return this.VKeyCrypt((byte[])args[1], (DynByteArray)args[2]);
			  
			case 1:
				return this.VKeySign((byte[])args[1], (DynByteArray)args[2]);
		}
		return ErrorCode.TOKEN_NO_COMMAND;
	}
	
	private int VKeyCrypt(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_crypt;
        indat[1] = Command.param_crypt_vkey;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	private int VKeySign(byte[] in,DynByteArray outdat) 
	{
		
		int inlen = in.length + 4 ;
	    byte[] indat = new byte[inlen];

        indat[0] = Command.ins_crypt;
        indat[1] = Command.param_sign_vkey;		   
        indat[2] = (byte) (in.length & 0xff) ;
        indat[3] = (byte) (in.length >> 8 & 0xff) ;
        
	    System.arraycopy(in, 0, indat, 4, in.length);

		int ret = this.Execute(indat,outdat);
        ret = detect(ret, outdat);
        return ret;
	}
	
	public int userInfo(Object... args)
	{
        return 0;
	}
   /**
    * These calls bypass Execute and detect, so their codes come straight from iTokenCmd.
    */
   public int readRssi(){
	   return tokencmd.readRssi();
   }
   
   public int readBatteryValue(){
	   return tokencmd.readBatteryValue();
   }
   
   public int readKeySoftwareVersion(StringBuffer version){
	   return tokencmd.readKeySoftwareVersion(version);
   }
   public boolean isConnected(){
	   return tokencmd.isConnected();
   }
   public int writeUserInfo(byte[] data){
	   return tokencmd.writeUserInfo(data);
   }
	
}
