/*
 * Re-decodes strings by taking their bytes in the platform default charset and building new
 * strings from those bytes in a named encoding, singly, per array, or across the values of a map.
 */
package com.ibm.xsp.http;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

public class CharsetFix {

	public static Map convertStringValuesOfMap(Map map, String encoding){
		if(encoding == null){
			encoding = "ISO-8859-1";
		}
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			Object value = map.get(key);
			if(value instanceof String){
				// The converted value replaces the old one under the same key, and the same map
				// instance is returned.
				map.put(key, convertStringWithCharset((String)value, encoding));
			}else if(value instanceof String[]){
				map.put(key, convertStringArrayWithCharset((String[])value, encoding));
			}
		}
		return map;
	}
	
	public static String convertStringWithCharset(String string, String encoding){
		if(encoding == null){
			return string;
		}
		String convertedStr;
		try{
			// getBytes() with no argument uses the platform default charset.
			convertedStr = new String(string.getBytes(), encoding);
		}catch(UnsupportedEncodingException e){
			// An unknown encoding name leaves the string unchanged.
			convertedStr = string;
		}
		return convertedStr;
	}
	
	/**
	 * Returns a new array; a null encoding copies each element through unchanged.
	 */
	public static String[] convertStringArrayWithCharset(String[] strArray, String encoding){
		String[] convertedStr = new String[strArray.length];
		for(int i = 0; i< strArray.length; i++){
			convertedStr[i] = convertStringWithCharset(strArray[i],encoding);
		}
		return convertedStr;
	}
	
	
	
}
