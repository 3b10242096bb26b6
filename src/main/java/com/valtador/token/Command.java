/*
 * Byte constants for token commands: ins_* values name the instruction and param_* values pick a
 * sub-operation of it. A param value only has meaning next to its instruction, so several share
 * one value, such as param_get_orgId and param_set_orgId both 0x03, or param_read_cMap and
 * param_container_index both 0x00.
 */
package com.valtador.token;

/**
Name
	Command
Purpose
	命令操作
*/
public class Command
{
	/**
	Name:get_data，Purpose:获取数据
	*/
    public static final byte ins_get_data = 0x00;
	/**
	Name:set_data，Purpose:设定数据
	*/
    public static final byte ins_set_data = 0x01;
	/**
	Name:userinfo，Purpose:用户信息
	*/
    public static final byte ins_userinfo = 0x09;
	/**
	Name:auth，Purpose:认证
	*/
    public static final byte ins_auth = 0x10;
	/**
	Name:解锁
	*/
    public static final byte ins_unblock = 0x11;
	/**
	Name:修改PIN
	*/
    public static final byte ins_Change = 0x12;
	/**
	Name:读取映射表
	*/
    public static final byte ins_read_map = 0x20;
    
    /**
     * Instruction codes 0x21 through 0x28 run on consecutively from ins_read_map.
     */
    public static final byte ins_create = 0x21;
    
    public static final byte ins_delete = 0x22;
    
    public static final byte ins_generate = 0x23;
    
    public static final byte ins_import = 0x24;
    
    public static final byte ins_setProperty = 0x25;
    
    public static final byte ins_getProperty = 0x26;
    
    public static final byte ins_crypt = 0x27;
    
    public static final byte ins_get_index = 0x28;
	
	/**
	 * The get and set parameters use the same values, 0x03 and 0x04; only the instruction byte
	 * tells reading from writing.
	 */
	public final static byte param_get_cacheFile = 0x02;
	public final static byte param_get_orgId = 0x03;
	public final static byte param_get_tokenName = 0x04;
	public final static byte param_set_orgId = 0x03;
	public final static byte param_set_tokenName = 0x04;
	/**
	Name:用户
	*/
	public final static byte param_auth_user = 0x00;
	/**
	 * Auth targets: 0x00 user, 0x01 admin, 0x02 no.
	 */
	public final static byte param_auth_admin = 0x01;
	
	public final static byte param_auth_no = 0x02;
	/**
	Name:解锁用户
	*/
	public final static byte param_unblock_getChallenge = 0x00;
	/**
	 * Unblock first uses 0x00 for the challenge, then 0x01 for the user PIN.
	 */
	public final static byte param_unblock_userPin = 0x01;
	
	/**
	 * Same numbering as the auth targets: 0x00 user, 0x01 admin.
	 */
	public final static byte param_Change_userPin = 0x00;
	public final static byte param_Change_adminPin = 0x01;
	
	/***
	  Name:读取/写入用户信息
	 */
	public final static byte param_read_userinfo = 0x0A;
	/**
	 * 0x0A read and 0x0B write, separate from the 0x00 and 0x01 values used elsewhere.
	 */
	public final static byte param_write_userinfo = 0x0B;
	
	/**
	 * Here and in the index and delete pairs below, 0x00 selects the container side and 0x01 the
	 * object side.
	 */
	public final static byte param_read_cMap = 0x00;
	public final static byte param_read_oMap = 0x01;
	
    public final static byte param_create_container = 0x00;
    
    public final static byte param_create_object = 0x01;
	
	public final static byte param_container_index = 0x00;
	public final static byte param_object_index = 0x01;
	
	public final static byte param_delete_containter = 0x00;
	public final static byte param_delete_object = 0x01;
	
	/**
	 * Generate, import and the property get and set each define only the value 0x00.
	 */
	public final static byte param_generate_keypair = 0x00;
	
	public final static byte param_import_keypair = 0x00;
	
	public final static byte param_get_objProperty = 0x00;
	public final static byte param_set_objProperty = 0x00;
	
	/**
	 * 0x00 encrypts with the key pair and 0x01 signs.
	 */
	public final static byte param_crypt_vkey = 0x00;
	public final static byte param_sign_vkey = 0x01;
	/***
	  Name:获取token信息
	 */
	public final static byte param_get_tokenID =  0X00;
	/**
	 * Token info: 0x00 reads the ID, 0x01 the configuration.
	 */
	public final static byte param_get_tokenConfig =  0X01;
	
	
	
}
