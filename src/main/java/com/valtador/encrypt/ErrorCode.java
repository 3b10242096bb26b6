package com.valtador.encrypt;

/**
当前类为错误码定义类
*/
public class ErrorCode{
	
	/**
	 * This and BLE_ENC_SUCS are both 0, so a zero result means success whichever family it came
	 * from.
	 */
	public final static int SKEY_SUCCESS = 0;
	
	/**
	 * Session codes are negative and not in numeric order: -5 sits apart from the -10 to -34 run.
	 * Match on the names rather than on ranges.
	 */
	public final static int SESSION_NO_TOKEN_FOUND  = -10; 
	public final static int SESSION_CONNECT_FAILED  = -5;
	public final static int SESSION_NOT_CONNECTED   = -20;
	public final static int SESSION_NOT_LOGIN       = -21;
	public final static int SESSION_NO_KEY_FIND     = -30;
	public final static int SESSION_KEY_ERROR       = -31;
	public final static int SESSION_DATALEN_ERROR   = -32;
	public final static int SESSION_PARAM_NOT_INIT  = -33;
	public final static int SESSION_CERT_ERROR      = -34;
	
	//连接Sense发生错误
	public static final int TOKEN_CONNECT_FAILED	= -200;
	//关闭连接错误
	public static final int TOKEN_DISCONNECT_FAILED	= -210;
	//发送无效指令
	public static final int TOKEN_NO_COMMAND		= -220;
	//文件流过大
	public static final int TOKEN_INDATA_LEN_ERROR	= -230;
	//申请的文件流长度不符
	public static final int TOKEN_OUTDATA_LEN_ERROR	= -240;
	//没有查到结果
	public static final int TOKEN_NO_RESULT			= -250;
	//加解密环节错误
	public static final int TOKEN_EXCUTE_ERROR		= -260;
	
	/**
	 * Token codes run from -200 to -270 in steps of 10. Key codes use -100 to -130 and device
	 * codes use -300 and -400, so the negative families do not overlap.
	 */
	public static final int TOKEN_TRANSMIT_FAILED   = -270;
	
	/** Name: 设备绑定失败; Purpose: 设备绑定失败 */
	public static final int DEVICE_BOND_FAIL = -300;
	/** Name: 取消设备绑定失败; Purpose: 取消设备绑定失败 */
	public static final int DEVICE_UNBOND_FAIL = -400;
	
	
	/**
	 * 成功的状态码
	 */
	public final static int BLE_ENC_SUCS = 0x0000;	
	//发错参数固件也会提示这个错误码
	public final static int BLE_ERROR_PARAM = 0x0001;
	//密钥不正确
	public final static int BLE_ERROR_KEY = 0x0003; 	
	/**
	 * 没有加密或则是非续传导致的时间超时，没有接收到固件加密回应命令
	 */
	public final static int BLE_ERROR_NO_ENC = 0x0004;	
	//设备忙
	public final static int BLE_ERROR_BUSY = 0x0005;	
	//已经加密过
	public final static int BLE_ERROR_ALREADY_ENC = 0x0006;	
	//PIN码修改失败
	public final static int BLE_ERROR_CHANGE_PIN = 0x0007;	
	//请先输入旧PIN
	public final static int BLE_ERROR_OLD_PIN = 0x0008;	
	//请先按一下seense按钮
	public final static int BLE_ERROR_PRAIED_KEY_NO_PRESSED = 0x0009;	
	/**
	 * 需要license，密钥生成中
	 */
	public final static int BLE_ERROR_PRAIED_NEED_LICENSE = 0x000A;	
	
	/**
	 * The BLE firmware codes run from 0x0001 to 0x000D, with 0x0002 unused. 0x000C is declared
	 * after 0x000D. The token codes use the separate 0x8001 to 0x8035 range.
	 */
	public final static int BLE_ERROR_PARIDE_LICENSE_CONFIRM_FALIE = 0x000B;	//密钥生成License确认失败
	
	/**
	 * 此密钥不在配对状态期间(用于限制密钥配对后长时间未使用)
	 * 
	 */
	public final static int BLE_ERROR_KEY_NOT_IN_PARIEDSTATE = 0x000D;	
	
	/***
	 * 读取样式序号超出样式序号上限
	 */
	public final static int BLE_ERROR_REPORT_IDX_OUT_RANGE = 0x000C;		
	
	/**
	 * Token返回错误码定义
	 */
	// Message sent to the system is not ready.
	public final static int ERROR_SYSTEM_NOTREADY			=	0x8001;
	
	// Invalid command opcode.
	public final static int ERROR_INVALIDE_OPCODE			=	0x8002;
	
	// Invalid length of command data
	public final static int ERROR_INVALID_DATA_LEN			=	0x8004;

	// Invalid command data.
	public final static int ERROR_INVALID_DATA				=	0x8005;
	 
	// Invalid command parameters
	public final static int ERROR_INVALID_PARAM				=	0x8003;
	 
	// User does not login or entered the wrong PIN
    public final static int ERROR_ACCESS_DENIED				=	0x8008;

    // User does not have enough privilege to execute the command
    public final static int ERROR_NO_PRIVILEGE				=	0x8009;

	// Command format error.
    public final static int ERROR_COMMAND_FORMAT			=	0x800A;
    
	// Invalid object id.
    public final static int ERROR_INVALID_OBJID				=	0x8011;

    // Object with the ID already exists.
    public final static int ERROR_OBJECT_EXIST				=	0x8012;

    // Object not found.
    public final static int ERROR_OBJ_NOT_FOUND				=	0x8013;

    // Max object number reached
    public final static int ERROR_TOO_MANY_OBJECT			=	0x8014;
    
    // Object index is invalid   
    public final static int ERROR_INVALID_OBJINDEX			=	0x8015;

	// Object type is invalid
    public final static int ERROR_INVALID_OBJTYPE			=	0x8016;
    
	// Object property is invalid
    public final static int ERROR_INVALID_PROPERTY			=	0x8017;

	// Object size is invalid
    public final static int ERROR_INVALID_OBJ_SIZE			=	0x8018;
    
	// The requested algorithm is not supported/enabled
    public final static int ERROR_ALG_NOT_SUPPORT			=	0x8019;

	// Object offset is wrong
    public final static int ERROR_INVALID_OFFSET			=	0x801A;
  
	// Offset/size exceed limition
    public final static int ERROR_OUT_OF_RANG				=	0x801B;
 
    // Invalid container name   
    public final static int ERROR_INVALID_CONTAINER_NAME	=	0x8021;

    // Container with same name exists   
    public static final int ERROR_CONTAINER_EXIST			=	0x8022;

    // Container not found
    public static final int ERROR_CONTAINER_NOT_FOUND		=	0x8023;

    // Max container number reached
    public static final int ERROR_TOO_MANY_CONTAINER		=	0x8024;
    
    // Invalid container index
    public static final int ERROR_INVALID_CONINDEX			=	0x8025;

    // Invalid key spec
    public static final int ERROR_INVALID_KEYSPEC			=	0x8026;
     
	// Wrong user PIN
	public final static int ERROR_PIN_WRONG					=	0X8031;
	
	// PIN locked
	public final static int ERROR_PIN_BLOCKED				=	0X8032;
	
	// Unsupported PIN versions
	public final static int ERROR_PIN_NOT_SUPPORT			=	0X8033;
	
	// Old pin version exists
	public final static int ERROR_PIN_VERSION				=	0X8034;
	
	// Failed to unblock user PIN 
	public final static int ERROR_FAILED_UBLOCK 			=	0X8035;
	
	/**
	 * 密钥返回错误码定义
	 */
	// 没有算法
	public final static int KEY_NO_ALGORITHM			=	-100;
	// 密钥算法错误
	public final static int KEY_ALGORITHM_ERROR			=	-110;
	// 没有公私钥
	public final static int KEY_NO_VKEY					=	-120;
	//密钥验签失败
	public final static int KEY_VERIFY_FAILED			= 	-130;
	
	/**
	 * 加密狗及Sense密钥无法使用
	 */
	public static final int BLE_ERROR_REFUSE		= 0x03EA;
	/**
	 * The remaining negative BLE codes lie between -901 and -1010, below every SDK family, so none
	 * of them clash.
	 */
	public static final int BLE_ERROR_USERINFO_WRITE_NOT_ENOUGH =    -901;     //Sesne验证实名出现消息队列cmd缓存不足
	public static final int BLE_ERROR_ENC_VG=			-1000;
	/**当用户名等基本信息没有填写时则会报空命令*/
	public static final int BLE_ERROR_ENPTY_PIN=	-1010;
	/**
	 * -999 and -998 fall between -1000 and -901 without repeating any other value here.
	 */
	public static final int BLE_ERROR_NO_CERT= 		-999;//没有CERT
	public static final int BLE_ERROR_NO_PAIRD=		-998;//秘钥还没有配对

	/**
	 * 固件规范多余统一增加的宏
	 */
	//续传命令不够
	public static final int BLE_ERROR_CODE_CMD_NOT_ENOUGH=       	0xFFFF;
	//握手完成
	public static final int BLE_ERROR_CODE_HANDSHAKE_COMPLETE=   	0xFFEE;
}
