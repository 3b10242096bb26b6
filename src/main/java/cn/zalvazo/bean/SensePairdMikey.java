/*
 * Stores paired lock keys in a private SharedPreferences file: each pairing is saved as JSON under
 * mikey_addr_r plus its Bluetooth address, and a comma-joined list of all addresses is kept under
 * mikey_sp_addrs. append writes both the entry and the list, the two public deserialize methods
 * read one entry or all entries, and deletPair blanks an entry and drops its address from the
 * list. serialize builds the JSON by reflecting over fields marked with Serialized, and the
 * private deserialize reads it back by key name. Reading all entries also prunes listed addresses
 * that have no stored JSON.
 */
package cn.zalvazo.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.zalvazo.annotation.Serialized;

import com.valtador.util.SenseAPIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已经配对的密钥，即被手机缓存起来的密钥
 */
public class SensePairdMikey {
	private static final String TAG="SensePairdMikey";
	
	/**
	 * 缓存密钥
	 */
	public static final String mikey_addr_r = "mikey_addr_r";// 其中一个密钥需要以蓝牙地址组成的后缀后缀
	public static final String mikey_sp_addr_split = ",";// 蓝牙地址存储的分割符(不能组成蓝牙的地址，就可以做个标识用)
	public static final String mikey_sp_addrs = "sp_senseAddrs";// 所有配对密钥（存储拼接起来的蓝牙地址）
	public static final String mikey_sp_name = "mikey_sp_name";// 所有配对密钥文件

	// 序列化按字段声明顺序进行，逗号只写在两个字段之间
	@Serialized(serialize = true)
	private String addr;// 蓝牙地址
	@Serialized(serialize = true)
	private String name;// 蓝牙名称
	@Serialized(serialize = true)
	private byte[] IDM;// 生成的密锁不用网络直接连密锁
	@Serialized(serialize = true)
	private byte[] IDD;// 生成的密钥不用网络直接连密锁
	@Serialized(serialize = true)
	private byte[] KEYs;// 生成的密钥不用网络直接连密锁
	@Serialized(serialize = true)
	private byte[] PIN;// 配对码
	@Serialized(serialize = true)
	private byte[] USERID;// 用户ID

	public SensePairdMikey(String addr, String name, byte[] iDM, byte[] iDD, byte[] kEYs,byte[] PIN,
			byte[] userID) {
		super();
		this.addr = addr;
		this.name = name;
		IDM = iDM;
		IDD = iDD;
		KEYs = kEYs;
		this.PIN=PIN;
		USERID=userID;
	}

	/**
	 * Used by the private deserialize, which fills every field through the setters.
	 */
	public SensePairdMikey() {
		super();
	}
	
	/**
	 * 反序列化，获取一个密钥，此密钥主键为addr
	 * @param context
	 * @param addr
	 * @return
	 */
	public static SensePairdMikey deserialize(Context context,String addr){
		// Returns null when the address list is empty, when no JSON is stored under this address,
		// or when the JSON cannot be parsed.
		SensePairdMikey miKey=null;
		SharedPreferences sp = context.getSharedPreferences(
				mikey_sp_name, Context.MODE_PRIVATE);
		String oldAddrs = sp.getString(mikey_sp_addrs,"");
		String JSON_SenseMikeyStr=sp.getString(mikey_addr_r+addr,"");
		// An empty address list counts as no pairings at all, even if JSON is stored under this
		// address's key.
		if(TextUtils.isEmpty(oldAddrs)){
			return miKey;
		}else{
			if(TextUtils.isEmpty(JSON_SenseMikeyStr)){
				oldAddrs.replaceAll(addr, "");
				if(oldAddrs.endsWith(mikey_sp_addr_split)){
					oldAddrs.substring(0, oldAddrs.lastIndexOf(mikey_sp_addr_split));
				}
			}else{
				try {
					JSONObject jsonObject =new JSONObject(JSON_SenseMikeyStr);
					// A missing field makes the inner deserialize return null, so a partial entry
					// also yields null.
					miKey=deserialize(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return miKey;
		}
	}
	
	/**
	 * 更新、添加一个密钥到缓存中
	 * @param context
	 * @param miKey
	 * @return 返回被存储的密钥文本
	 */
	public static String append(Context context,SensePairdMikey miKey){
		// serialize returns "" only when reflection fails; then nothing is written and "" is
		// returned.
		String JSON_SenseMikeyStr=serialize(miKey);
		if(TextUtils.isEmpty(JSON_SenseMikeyStr)){
			JSON_SenseMikeyStr="";
		}else{
			SharedPreferences sp = context.getSharedPreferences(
					mikey_sp_name, Context.MODE_PRIVATE);
			
			String oldAddrs = sp.getString(mikey_sp_addrs,"");
			SenseAPIUtils.LOG_D(TAG, "1、查询到所有已配对设备oldAddrs："+oldAddrs);
			SharedPreferences.Editor edit = sp.edit();
			// The JSON is always rewritten, so appending an address already stored replaces its
			// key data.
			edit.putString(mikey_addr_r+miKey.getAddr(), JSON_SenseMikeyStr);
			if(TextUtils.isEmpty(oldAddrs)){
				edit.putString(mikey_sp_addrs, miKey.getAddr());
			}else if(!oldAddrs.contains(miKey.getAddr())){//更新密钥，密钥已存在，不需要
				oldAddrs=oldAddrs+mikey_sp_addr_split+miKey.getAddr();
				SenseAPIUtils.LOG_D(TAG, "2、添加设备："+oldAddrs);
				edit.putString(mikey_sp_addrs, oldAddrs);
			}
			// commit writes synchronously, so a read straight after append sees the new entry.
			edit.commit();
		}
		return JSON_SenseMikeyStr;
	}
	
	/**
	 * 反序列化，获取所有密钥
	 * @param context
	 * @return
	 */
	public static List<SensePairdMikey> deserialize(Context context){
		// Returns null, not an empty list, when no addresses are stored.
		List<SensePairdMikey> list=null;
		SharedPreferences sp = context.getSharedPreferences(
				mikey_sp_name, Context.MODE_PRIVATE);
		
		String oldAddrs = sp.getString(mikey_sp_addrs,"");
		SenseAPIUtils.LOG_D(TAG, "1、查询缓存的所有配对设备："+oldAddrs);
		if(!TextUtils.isEmpty(oldAddrs)){
			list=new ArrayList<SensePairdMikey>();
			try {
				// Each listed address is looked up in turn: those without JSON are removed from
				// the stored list and skipped, the rest are parsed into the result.
				String[] split = oldAddrs.split(mikey_sp_addr_split);
				for (int i = 0; i < split.length; i++) {
					SenseAPIUtils.LOG_D(TAG, "2、查询缓存的所有配对设备个数："+split.length);
					String addr=split[i];
					String mikeyJson = sp.getString(mikey_addr_r+addr, "");
					if(TextUtils.isEmpty(mikeyJson)){
						// Example: list "A,B,C" with B missing; removing B gives "A,,C",
						// collapsing ",," gives "A,C". Removing the last or first address leaves a
						// comma at that end, trimmed below.
						oldAddrs=oldAddrs.replaceAll(addr,"").replaceAll(mikey_sp_addr_split+mikey_sp_addr_split, mikey_sp_addr_split);
						if(oldAddrs.endsWith(mikey_sp_addr_split)){
							oldAddrs=oldAddrs.substring(0, oldAddrs.lastIndexOf(mikey_sp_addr_split));
						}
						if(oldAddrs.startsWith(mikey_sp_addr_split)){
							oldAddrs=oldAddrs.substring(1);
						}
						// The pruned list is saved inside the loop, once for each missing address.
						sp.edit().putString(mikey_sp_addrs, oldAddrs).commit();
					}else{
						JSONObject jsonObject=new JSONObject(mikeyJson);
						SensePairdMikey mikey=deserialize(jsonObject);
						SenseAPIUtils.LOG_D(TAG, "查询缓存的配对设备："+mikey);
						if(mikey!=null){
							list.add(mikey);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * 删除密钥
	 * @param context
	 * @param addr
	 */
	public static void deletPair(Context context,String addr){
		// Does nothing when no addresses are stored; otherwise drops addr from the list with the
		// same comma cleanup as the list reader, and blanks its entry.
		SharedPreferences sp = context.getSharedPreferences(
				mikey_sp_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		String oldAddrs = sp.getString(mikey_sp_addrs,"");
		SenseAPIUtils.LOG_D(TAG, "1、查询缓存的所有配对设备："+oldAddrs);
		if(!TextUtils.isEmpty(oldAddrs)){
			if(oldAddrs.contains(addr)){
				oldAddrs=oldAddrs.replaceAll(addr,"");
				SenseAPIUtils.LOG_D(TAG, "2、替换掉"+addr+"之后"+oldAddrs);
				oldAddrs=oldAddrs.replaceAll(mikey_sp_addr_split+mikey_sp_addr_split, mikey_sp_addr_split);
				if(oldAddrs.endsWith(mikey_sp_addr_split)){//以","结尾
					oldAddrs=oldAddrs.substring(0, oldAddrs.lastIndexOf(mikey_sp_addr_split));
				}
				if(oldAddrs.startsWith(mikey_sp_addr_split)){//以","开头
					oldAddrs=oldAddrs.substring(1);
				}
				SenseAPIUtils.LOG_D(TAG, "2、格式化之后"+oldAddrs);
				edit.putString(mikey_sp_addrs, oldAddrs);
			}
			// An empty string marks the entry deleted; both readers treat "" as no stored key.
			edit.putString(mikey_addr_r+addr, "");
			edit.commit();
		}
	}
	
	/**
	 * Builds the JSON text by hand from annotated fields. Strings are written JSON-escaped, and
	 * byte arrays as hex. Returns "" if reflection fails.
	 */
	private static String serialize(SensePairdMikey miKey){
		try {
			StringBuffer sb=new StringBuffer();
			sb.append("{");
			Field[] declaredFields = miKey.getClass().getDeclaredFields();
			for (int i = 0; i < declaredFields.length; i++) {
				Field field = declaredFields[i];
				field.setAccessible(true);
				Serialized serialized = field.getAnnotation(Serialized.class);
				// The static constants carry no annotation, so only the seven instance fields are
				// written.
				if(serialized!=null&&serialized.serialize()){
					// sb holds just "{" until the first field is written, so length above 1 means
					// a field precedes this one.
					if(sb.length()>1){
						sb.append(",");
					}
					sb.append("\"");
					sb.append(field.getName());
					sb.append("\":\"");
					if(field.getType()==String.class){
						// quoted as JSON, without the outer quotes: a name with " or \ reads back as it was
						String quoted=JSONObject.quote(String.valueOf(field.get(miKey)));
						// quote wraps its result in double quotes, and offsets 1 to length-1 drop
						// them: a name a"b is quoted as "a\"b" and a\"b is appended. A null name
						// is written as the text null.
						sb.append(quoted, 1, quoted.length()-1);
					}else{
						// Each annotated field that is not a String is a byte array here, written
						// as hex text inside quotes.
						sb.append(SenseAPIUtils.byte2Hex((byte[])field.get(miKey)));
					}
					sb.append("\"");
				}
			}
			sb.append("}");
			return  sb.toString();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return "";
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * getString throws if any of the seven keys is missing, and the result is then null rather
	 * than a partly filled key.
	 */
	private static SensePairdMikey deserialize(JSONObject jsonObject){
		SensePairdMikey miKey=null;
		try {
			 miKey=new SensePairdMikey();
			 miKey.setAddr(jsonObject.getString("addr"));
			 miKey.setName(jsonObject.getString("name"));
			 String IDMHex = jsonObject.getString("IDM");
			 String IDDHex = jsonObject.getString("IDD");
			 String KEYsHex = jsonObject.getString("KEYs");
			 String PINHex = jsonObject.getString("PIN");
			 String USERIDHex = jsonObject.getString("USERID");
			 // Hex text written by serialize is decoded back into arrays, so a stored pairing
			 // reads back field by field.
			 miKey.setIDM(SenseAPIUtils.hexStringToByteArray(IDMHex));
			 miKey.setIDD(SenseAPIUtils.hexStringToByteArray(IDDHex));
			 miKey.setKEYs(SenseAPIUtils.hexStringToByteArray(KEYsHex));
			 miKey.setPIN(SenseAPIUtils.hexStringToByteArray(PINHex));
			 miKey.setUSERID(SenseAPIUtils.hexStringToByteArray(USERIDHex));
		} catch (JSONException e) {
			e.printStackTrace();
			miKey=null;
		}
		return miKey;
	}
	
	public byte[] getUSERID() {
		return USERID;
	}

	public void setUSERID(byte[] uSERID) {
		USERID = uSERID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getPIN() {
		return PIN;
	}

	public void setPIN(byte[] pIN) {
		PIN = pIN;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public byte[] getIDM() {
		return IDM;
	}

	public void setIDM(byte[] iDM) {
		IDM = iDM;
	}

	public byte[] getIDD() {
		return IDD;
	}

	public void setIDD(byte[] iDD) {
		IDD = iDD;
	}

	public byte[] getKEYs() {
		return KEYs;
	}

	public void setKEYs(byte[] kEYs) {
		KEYs = kEYs;
	}
	@Override
	public String toString() {
		// Leaves out name; byte arrays print as lists of signed decimal values.
		return "SensePairdMikey [addr=" + addr + ", IDM=" + Arrays.toString(IDM)
				+ ", IDD=" + Arrays.toString(IDD) + ", KEYs="
				+ Arrays.toString(KEYs) + ", PIN="
				+ Arrays.toString(PIN) + ", userID=" + Arrays.toString(USERID) + "]";
	}
}
