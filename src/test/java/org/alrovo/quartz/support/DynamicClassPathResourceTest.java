/*
 * Checks that DynamicClassPathResource serves a map as properties-file text that Properties.load
 * can read, and that it can also serve a classpath file by name.
 */
package org.alrovo.quartz.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.springframework.util.StreamUtils;

public class DynamicClassPathResourceTest {

	private static String read(InputStream in) throws IOException {
		// ISO-8859-1 maps each byte to one char and is the encoding Properties.load uses, so the
		// string shows the raw bytes.
		return StreamUtils.copyToString(in, Charset.forName("ISO-8859-1"));
	}

	@Test
	public void servesAMapAsPropertiesWithWideCharsEscaped() throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("name", "caf\u00e9 \u4e2d");
		map.put("\u540d\u00e9", "x");
		DynamicClassPathResource resource = new DynamicClassPathResource(map);
		assertEquals("name=caf\u00e9 \\u4E2D\r\n\\u540D\u00e9=x\r\n", read(resource.getInputStream()));
		Properties properties = new Properties();
		properties.load(resource.getInputStream());
		assertEquals(2, properties.size());
		assertEquals("caf\u00e9 \u4e2d", properties.getProperty("name"));
		assertEquals("x", properties.getProperty("\u540d\u00e9"));
	}

	@Test
	public void readsTheClasspathFileItIsMadeFrom() throws Exception {
		// The String constructor reads a file from the classpath.
		assertTrue(read(new DynamicClassPathResource("task-aop.xml").getInputStream()).contains("TaskInterceptor"));
	}

}
