/*
 * Parses an XML string by SAX into a caller's MyDefaultHandler, building a new factory, parser and
 * reader on every call so the shared instance keeps no per-parse state; any failure is printed and
 * swallowed, leaving the handler with whatever it had received.
 */
package com.gardevik.gmpp.service;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxParse {
	
	private static SaxParse mSaxParse = new SaxParse(); 
	
	public static SaxParse newInstance(){
		
		if(mSaxParse == null){
			
			mSaxParse = new SaxParse();
		} 
		
		return mSaxParse;
		
	}
	
	public void parse(String sourceXml, MyDefaultHandler myDefaultHandler){
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Do not resolve external entities; ignore parsers that lack these features
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			reader.setContentHandler(myDefaultHandler);
			// A null sourceXml makes the StringReader constructor throw NullPointerException,
			// which the outer catch prints.
			reader.parse(new InputSource(new StringReader(sourceXml)));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
