/*
 * Builds request XML strings with the pull-parser serializer, and also holds a regex replace-all
 * helper and screen-size-based sizing for dialog views. Both XML builders write one request root
 * element with command, provider, tag and lang attributes. If an exception occurs, they print it
 * and still return whatever text reached the StringWriter, which may be partial or empty.
 * setLayoutParam chooses a height and an offset from the screen size and passes them to
 * setWidthAndHeight, which sizes the view according to its kind.
 */
package com.gardevik.gmpp.util;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardevik.gmpp.bean.Constants;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlUtil {
	
	/**
	 * 
	 * <request command="10100" tag="ANDROID" lang="2052"/>
	 */
	public static String buildXml(String command, String key){
		StringWriter sw = new StringWriter();
		XmlSerializer serializer;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			serializer = factory.newSerializer();
			serializer.setOutput(sw);
			// Passing true to startDocument writes standalone="yes" into the XML declaration; the
			// encoding label is only written as text, since the StringWriter holds characters.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "request");
			serializer.attribute(null, "command", command);
			// provider is written only when a key is given, so with null the element carries just
			// command, tag and lang.
			if(key != null){
				serializer.attribute(null, "provider", key);
			}
			serializer.attribute(null, "tag", "ANDROID");
			serializer.attribute(null, "lang", "2052");
			serializer.endTag(null, "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
	
	/**
	 * 根据登录界面参数生成请求XML，
	 * 参数中的 inputData / inputs / input / addCodeInputs 键决定生成的标签，其余键作为属性写入
	 */
	public static String buildLoginXml(int command, List<Map<String, String>> loginUIParams) {
		StringWriter sw = new StringWriter();
		XmlSerializer serializer;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			serializer = factory.newSerializer();
			serializer.setOutput(sw);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "request");
			serializer.attribute(null, "command", command+"");
			// provider is read from the second list entry, so the list needs at least two maps.
			serializer.attribute(null, "provider", loginUIParams.get(1).get("provider"));
			serializer.attribute(null, "tag", "ANDROID");
			serializer.attribute(null, "lang", "2052");
			
			// Each map either opens an element or adds attributes, and maps with a response key
			// are skipped. Example: maps marked inputData, inputs, input (id a), input (id b),
			// addCodeInputs, input (id c) give request > inputData > inputs > (a, b), then
			// addCodeInputs > c. This is because the addCodeInputs map first closes the open
			// inputs element.
			for(int i=0; i<loginUIParams.size(); i++){
				Map<String, String> p = loginUIParams.get(i);
				if(p.get("response") == null){
					if(p.get("addCodeInputs") != null)
						serializer.endTag(null, "inputs");
					// The first marker key present chooses the tag, checked in the order
					// inputData, inputs, input, addCodeInputs. Only the key's presence matters;
					// its value is never written. A map with no marker opens nothing, so its
					// attributes land on the element opened last.
					if(p.get("inputData") != null)
						serializer.startTag(null, "inputData");
					else if(p.get("inputs") != null)
						serializer.startTag(null, "inputs");
					else if(p.get("input") != null)
						serializer.startTag(null, "input");
					else if(p.get("addCodeInputs") != null)
						serializer.startTag(null, "addCodeInputs");
					// All non-marker keys become attributes of the element just opened. They must
					// come before any child tag, because the serializer accepts attributes only
					// directly after startTag. Their order follows the map's iteration order.
					Iterator<String> j = p.keySet().iterator();
					while(j.hasNext()){
						String key = j.next();
						String value = p.get(key);
						if(!"inputData".equals(key)
								&& ! "inputs".equals(key)
								&& ! "input".equals(key)
								&& ! "addCodeInputs".equals(key))
							serializer.attribute(null, key, value);
					}
					// Only input elements are closed per map; inputData, inputs and addCodeInputs
					// stay open for the maps that follow.
					if(p.get("input") != null)
						serializer.endTag(null, "input");
				}
			}
			// This closing sequence expects addCodeInputs to be the innermost open element,
			// enclosed by inputData.
			serializer.endTag(null, "addCodeInputs");
			serializer.endTag(null, "inputData");
			serializer.endTag(null, "request");
			serializer.endDocument();
			serializer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}
	
	/**正则替换 只有一个替换参数*/
	public static String getRegexpString(String regex, String input, String replacement) {
		// The pattern is compiled on every call and every match is replaced; in the replacement, $
		// and backslash act as group references and escapes, as Matcher.replaceAll defines.
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		return m.replaceAll(replacement);
	}
	
	/**对话框文字排版布局（手机型号的判断和设置经验值）*/
	public static void setLayoutParam(Activity context, View view, String name, int i, int j){
		// Exact resolutions are checked first. From 800x480 upward, a nonzero i is raised by 7;
		// for example, 800x480 with i=3 passes height 286 and offset 10. The width test of 1080 or
		// more runs before the height range, and a screen matching no branch leaves the view
		// unchanged.
		int w = Util.getScreenWidth();
		int h = Util.getScreenHeight();
		if(h==480 && w==320){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 160, name, i, j);
		}else if(h==800 && w==480){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 286, name, (i==0) ? i : i+7, j);
		}else if(h==854 && w==480){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 286, name, (i==0) ? i : i+7, j);
		}else if(h==960 && w==640){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 335, name, (i==0) ? i : i+7, j);
		}else if(h==960 && w==540){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 334, name, (i==0) ? i : i+7, j);
		}else if(Util.getScreenWidth()>=1080){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 500, name, (i==0) ? i : i+7, j);
		}else if(h>960 && h<1920){
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 335, name, (i==0) ? i : i+7, j);
		}
	}
	/**对话框文字排版布局（标准尺寸设置）*/
	private static void setWidthAndHeight(View view, int width, int height, String name, int dialogvalue1, int dialogvalue2){
		if(name.equals("software")){
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}else if(name.equals("image")){
			// Images get fixed squares on 720x1280, on the one model string compared here, and on
			// 1080-wide screens at least 1600 tall. Otherwise the side shrinks by the offset:
			// height 286 with offset 10 gives 80-10=70, and height 160 with offset 3 gives
			// 160-120-3=37.
			if((Util.getScreenWidth()==720 && Util.getScreenHeight()==1280) || Constants.model.equals("GT-I9220")){
				view.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
			}else if(Util.getScreenWidth()==1080 && Util.getScreenHeight()>=1600){
				view.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
			}else{
				int size = (height>160) ? 80-dialogvalue1 : (height-120-dialogvalue1);
				view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			}
		}else if(name.equals("image_layout")){
			// At height 335 both ternaries take their first arm because 335>160, so j=20 gives 110
			// wide by 130 high.
			if(335 == height){
				view.setLayoutParams(new LinearLayout.LayoutParams((height>160) ? dialogvalue2+90 : (height-130+dialogvalue2), (height>160) ? dialogvalue2+110 : (height-130+dialogvalue2)));
			}else{
				if(Util.getScreenWidth()==1080 && Util.getScreenHeight()>=1600){
					view.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
				}else{
					// The square's side is j+90 above height 160, else height-130+j; at height 160
					// with j=20 that is 50.
					view.setLayoutParams(new LinearLayout.LayoutParams((height>160) ? dialogvalue2+90 : (height-130+dialogvalue2), (height>160) ? dialogvalue2+90 : (height-130+dialogvalue2)));
				}
			}
		}
	}
}
