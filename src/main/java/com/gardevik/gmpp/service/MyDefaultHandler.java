/*
 * Flattens a SAX parse into a list of string maps. Each element start adds a map that holds its
 * name under its own name, plus its attributes, and text content is written into that map under
 * the element name. SoftwareIcon and IconFile text is collected in sb and stored when a different
 * element starts or, for IconFile, when a result element ends. Call getNodeList after parsing;
 * onDestroy empties and drops the results.
 */
package com.gardevik.gmpp.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyDefaultHandler extends DefaultHandler {

	/**
	 * The same map object can appear more than once: once at element start and again when its text
	 * or icon value is stored.
	 */
	private List<Map<String, String>> mNodeList = null;
	private Map<String, String> mNodeMap = null;
	private String mNodeName;
	/**
	 * sb用于存储节点中的值
	 */
	private StringBuilder sb;
	/**
	 * 已开始读取文本的节点map, 解析器分几段送来的文本(如含实体)接在一起
	 */
	private Map<String, String> mTextMap;


	/**
	 * 获取XML文件中读到的信息
	 */
	public List<Map<String, String>> getNodeList() {
		return mNodeList;
	}
	
	/**
	 * Afterwards getNodeList returns null until the next startDocument.
	 */
	public void onDestroy() {
		if (mNodeList != null) {
			mNodeList.clear();
			mNodeList = null;
		}
		if (mNodeMap != null) {
			mNodeMap.clear();
			mNodeMap = null;
		}
		mNodeName = null;
		sb = null;
	}

	/**
	 * 重写DefaultHandler的startDocument方法
	 */
	public void startDocument() throws SAXException {
		// A fresh list per document, so a reused handler drops the previous parse's results.
		mNodeList = new ArrayList<Map<String, String>>();
	}

	/**
	 * 重写DefaultHandler的endDocument方法
	 */
	public void endDocument() throws SAXException {
	}

	/**
	 * 重写DefaultHandler的startElement方法
	 */
	public void startElement(String uri, String localName, String nodeName,
			Attributes attributes) throws SAXException {
		//////////////////////////////////////////////////////////////////////////////////
		//////mNodeName=SoftwareIcon 或者 mNodeName=IconFile 时，确保记录的是  <SoftwareIcon> </SoftwareIcon> 之间的值
		/////////////////////////////////////////////////////////////////////////////////
		if("SoftwareIcon".equals(localName)||"SoftwareIcon".equals(nodeName)
				||"IconFile".equals(localName)||"IconFile".equals(nodeName)){
			// Entering an icon element starts a new buffer; its map is still created below like
			// any other.
			sb = new StringBuilder();
		}else if(
				(sb!=null&&mNodeMap!=null)&&(
				(!"SoftwareIcon".equals(localName)&&"SoftwareIcon".equals(mNodeName))
				||
				(!"IconFile".equals(localName)&&"IconFile".equals(mNodeName))
				)
				){
			// A different element started while an icon element was current: the buffered text
			// becomes the icon value and the map is added again.
			mNodeMap.put(mNodeName, sb.toString());
			mNodeList.add(mNodeMap);
			sb=null;
			mNodeName=null;
		}
		
		// The qualified name wins over the local name; when both are blank the previous mNodeName
		// stays.
		if(nodeName!=null&&!nodeName.trim().equals("")){
			mNodeName = nodeName;
		}else if(localName!=null&&!localName.trim().equals("")){
			mNodeName = localName;
		}

		if(mNodeName==null||mNodeName.trim().equals("")){
			return;
		}

		mNodeMap = new HashMap<String, String>();

		mNodeMap.put(mNodeName, mNodeName);

		// Attributes are keyed by qualified name, else by local name; unnamed ones are skipped.
		for (int i = 0; i < attributes.getLength(); i++) {
			if(attributes.getQName(i)!=null&&!attributes.getQName(i).trim().equals("")){
				mNodeMap.put(attributes.getQName(i), attributes.getValue(i));
			}else if(attributes.getLocalName(i)!=null&&!attributes.getLocalName(i).trim().equals("")){
				mNodeMap.put(attributes.getLocalName(i), attributes.getValue(i));
			}else{
				continue;
			}
		}
		
		mNodeList.add(mNodeMap);

	}

	/**
	 * 重写DefaultHandler的endElement方法
	 */
	public void endElement(String uri, String localName, String nodeName)
			throws SAXException {
		// While the current name is SoftwareIcon or IconFile, end tags leave mNodeMap and
		// mNodeName as they are; IconFile's buffer is stored when an end tag with local name
		// result arrives.
		if("SoftwareIcon".equals(mNodeName)
				||"IconFile".equals(mNodeName)
				){
			if("IconFile".equals(mNodeName)&&"result".equals(localName)){
				//这里的nodeName不可用（对这个接口无效）。localName可用（对这个接口有效，因为只有IconFile节点还包含节点）
				//localName当前看来有可能是SoftwareIcon 或者IconFile
				mNodeMap.put(mNodeName, sb.toString());
				mNodeList.add(mNodeMap);
			}
		}else{
			// After any other end tag, text up to the next start tag is ignored.
			mNodeMap = null;
			mNodeName = null;
		}
	}


	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String content = new String(ch, start, length);
		// Blank chunks are dropped unless they continue text already begun for this map; for "a
		// &amp; b" delivered as "a ", "&", " b", the first chunk is stored and the rest appended,
		// giving "a & b".
		if (mNodeMap != null && mNodeName != null && content != null && (!content.trim().equals("") || mTextMap == mNodeMap) && length>0) {
			if(("SoftwareIcon".equals(mNodeName)
					||"IconFile".equals(mNodeName)
					)&&sb!=null){
				sb.append(content);
			}else{
				if (mTextMap == mNodeMap) {
					mNodeMap.put(mNodeName, mNodeMap.get(mNodeName) + content);
				} else {
					mNodeMap.put(mNodeName, content);
					mTextMap = mNodeMap;
					mNodeList.add(mNodeMap);
				}
			}
		}
	}
	
	

}
