/*
 * Reads and writes RSA keys in RSAKeyValue XML form. XmlPullParser walks a key string with
 * Android's pull parser: it creates a KeyDat on the RSAKeyValue start tag, stores the Modulus and
 * Exponent text in it and returns it at the matching end tag, skipping any other element.
 * XmlSerializer writes a fixed Modulus and Exponent pair into key.xml inside an xml folder on
 * external storage.
 */
package com.gardevik.gmpp.rsa;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 解析rsa xml格式key
 *
 */
public class XmlUtil {
	private  String TAG = "XmlUtil";

	// pull解析，操作xml文件
    public static KeyDat XmlPullParser(String strXml)
            throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        // 得到文件流，并设置编码方式
        InputStream in = new ByteArrayInputStream(strXml.getBytes("UTF-8"));
        // The stream is built from UTF-8 bytes and the parser is given the same encoding, so
        // non-ASCII text survives.
        parser.setInput(in, "UTF-8");

        int event = parser.getEventType(); // 得到初始事件状态

        // Stays null until an RSAKeyValue start tag is seen, so the Modulus and Exponent branches
        // need those elements to sit inside RSAKeyValue.
        KeyDat keydat = null; 

        while (event != XmlPullParser.END_DOCUMENT) { // 如果不是文档末尾则继续循环
            switch (event) {
            case XmlPullParser.START_TAG: // 标签开始事件，获取当前标签名称
                if (parser.getName().equals("RSAKeyValue")) { 
                    keydat = new KeyDat();
                } else if (parser.getName().equals("Modulus")) {
                	// nextText reads the element's text and moves the parser to its end tag.
                	keydat.setModulus(parser.nextText()); // 获取标签的内容
                } else if (parser.getName().equals("Exponent")) {
                	keydat.setExponent(parser.nextText()); // 获取标签的内容
                }
                break;
            case XmlPullParser.END_TAG: // 标签结束事件
                if (parser.getName().equals("RSAKeyValue")) {
                    // Returns at the first closing RSAKeyValue and ignores anything after it.
                    return keydat;
                }
                break;
            }
            event = parser.next(); // 获取下一个事件
        }
        
        // Reached when no RSAKeyValue element closes, for example a document with another root, in
        // which case it returns null.
        return keydat;

    }

	// XmlSerializer,操作xml文件
	public static void XmlSerializer()throws Exception {
		// 判断SD卡是否可用
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// When storage is not mounted, nothing is written and the method returns after
			// logging.
			Log.e("TAG", "SD卡不可用");
		} else {
			 String path =
			 Environment.getExternalStorageDirectory().getPath() +
			 File.separator+"xml";
			 //判断文件是否存在，不存在则创建
			 File dir=new File(path);
			 // mkdirs creates the xml folder along with any missing parents.
			 if(!dir.exists()){
			 dir.mkdirs();
			 }
			 
			 // Any existing key.xml is overwritten, because FileOutputStream truncates the file it
			 // opens.
			 File xml=new File(path, "key.xml");
			 

			 // 生成文件输出流
			 OutputStream os = new FileOutputStream(xml);
			// 得到序列化对象
			 XmlSerializer serializer = Xml.newSerializer();
			 // The output encoding matches the UTF-8 declared in startDocument.
			 serializer.setOutput(os, "UTF-8");
			 // 第一个参数表示xml文件的编码格式
			 // 第二个参数表示该文档是否独立的StandAlone属性
			 serializer.startDocument("UTF-8", true);
			 // 第一个参数表示标签的命名空间
			 serializer.startTag(null, "RSAKeyValue");
			 serializer.startTag(null, "Modulus");
			 // Only Modulus and Exponent are written, which are the two fields XmlPullParser reads
			 // back.
			 serializer.text("1Ry45eDTPyoEQkKU64hQ3at4ivFf323qzR6nXVq8ZRyXpzXvczhS1Lv0icOGq8wz5XqQqH1sd2MvRQJJhDy4pQ");
			 serializer.endTag(null, "Modulus");
			 
			 serializer.startTag(null, "Exponent");
			 serializer.text("AAEAAQ==");
			 serializer.endTag(null, "Exponent");
			   
			 // endDocument closes the still-open RSAKeyValue tag and flushes the output.
			 serializer.endDocument();
		}
	}
}
