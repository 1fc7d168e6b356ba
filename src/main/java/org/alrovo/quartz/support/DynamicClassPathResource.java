/*
 * Resource that, when built from a map, serves the map as properties-file bytes instead of reading
 * the classpath. Each entry is written as key, '=', value and CRLF. Characters at or above 256
 * become backslash-u escapes, so the whole output is single-byte ISO-8859-1. The buffer size is
 * computed first by countPropertiesBytesSize, then filled by getInputStream. The other
 * constructors behave as a plain ClassPathResource.
 */
package org.alrovo.quartz.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.ClassPathResource;

public class DynamicClassPathResource extends ClassPathResource {
	
	/**
	 * Matches runs of characters above 0xFF, which are exactly the characters char2unicode
	 * escapes.
	 */
	private static final Pattern MULTI_SBS_CASE_PATTERN = Pattern.compile("[^\\x00-\\xff]+");
	
	private Map<String, String> propertiesMap = null;

	public DynamicClassPathResource(Map<String, String> propertiesMap) {
		// When the map is non-null this path is only a label; getInputStream never reads it.
		super("Map=" + propertiesMap);
		this.propertiesMap = propertiesMap;
	}

	public DynamicClassPathResource(String path) {
		super(path);
	}

	public DynamicClassPathResource(String path, Class<?> clazz) {
		super(path, clazz);
	}

	public DynamicClassPathResource(String path, ClassLoader classLoader,
			Class<?> clazz) {
		super(path, classLoader, clazz);
	}

	public DynamicClassPathResource(String path, ClassLoader classLoader) {
		super(path, classLoader);
	}
	
	private static int countPropertiesBytesSize(Map<String, String> map) {
		int len = 0;
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String val = map.get(key);
			int keySbsCaseCnt = getSbsCaseCharCount(key);
			int valSbsCaseCnt = getSbsCaseCharCount(val);
			len += key.length();
			len += val.length();
			// Each such character counts 1 in length but is written as 6 bytes, so 5 are added.
			// For example, key "a" and a value of two such characters give 1+2+10+1+2 = 16, which
			// matches 1 + 1 + 12 + 2 bytes written.
			len += (keySbsCaseCnt +valSbsCaseCnt) * 5;		//每个多字节字符最多按6个byte计算
			len += 1;	//等号
			len += 2;	//\r\n
		}
		return len;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (this.propertiesMap == null) {
			return super.getInputStream();
		}
		Set<String> keySet = propertiesMap.keySet();
		int size = countPropertiesBytesSize(propertiesMap);
		// The buffer is sized to the estimate, which is exact as keys and values are both escaped.
		byte[] buf = new byte[size];
		// One byte per entry, matching the 1 counted for it in the size estimate.
		byte equalSignByte = 0x3D;
		/**
		 * 根据 properties 文件规则进行unicode码处理
		 */
		int i= 0;
		for (String key : keySet) {
			// Keys are escaped like values.
			byte[] keyBts = toUnicode(key).getBytes("ISO-8859-1");
			for(byte bt : keyBts){
				buf[i++] = bt;
			}
			buf[i++] = equalSignByte;
			String val = propertiesMap.get(key);
			val = toUnicode(val);
			
			byte[] valBts =  val.getBytes("ISO-8859-1");
			for(byte bt : valBts){
				buf[i++] = bt;
			}
			// CR and LF end each entry; these are the 2 bytes counted per entry.
			buf[i++] = (byte) 0x0D;
			buf[i++] = (byte) 0x0A;
		}
		BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(buf));
		return is;
	}
	
	
	/**
	 * 获得多字节（非西欧语系）字符数
	 * 
	 * @param str
	 * @return 
	 */
	private static int getSbsCaseCharCount(CharSequence str) {
		// A null input counts as zero.
		if(str == null){
			return 0;
		}
		int sbsCaseCount = 0;
		Matcher matcher = MULTI_SBS_CASE_PATTERN.matcher(str);
		while (matcher.find()) {
			String temp = matcher.group(0);
			if(temp != null){
				sbsCaseCount += temp.length();
			}
		}
		return sbsCaseCount;
	}
	
	/**
	 * 多字节字符转unicode转义
	 * 
	 * @param text
	 * @return
	 */
	private static String toUnicode(String text){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			String ascii = char2unicode(ch);
			sb.append(ascii);
		}
		return sb.toString();
	}

	/**
	 * Characters below 256 are returned unchanged. Others are hex-encoded in upper case and padded
	 * to four digits, so 0x100 becomes "0100" and every escape is exactly six characters.
	 */
	private static String char2unicode(char ch) {
		if (ch < 256) {
			return Character.toString(ch);
		} else {
			String hex = Integer.toHexString(ch);
			if (hex.length() < 4) {
				hex = "0" + hex;
			}
			return "\\u" + hex.toUpperCase();
		}
	}

}
