package org.alrovo.quartz.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;
import org.springframework.util.StreamUtils;

public class DynamicClassPathResourceTest {

	private static String read(InputStream in) throws IOException {
		return StreamUtils.copyToString(in, Charset.forName("ISO-8859-1"));
	}

	@Test
	public void servesAMapAsPropertiesWithWideCharsEscaped() throws Exception {
		DynamicClassPathResource resource = new DynamicClassPathResource(
				Collections.singletonMap("name", "caf\u00e9 \u4e2d"));
		assertTrue(read(resource.getInputStream()).startsWith("name=caf\u00e9 \\u4E2D\r\n"));
		Properties properties = new Properties();
		properties.load(resource.getInputStream());
		assertEquals("caf\u00e9 \u4e2d", properties.getProperty("name"));
	}

	@Test
	public void readsTheClasspathFileItIsMadeFrom() throws Exception {
		assertTrue(read(new DynamicClassPathResource("task-aop.xml").getInputStream()).contains("TaskInterceptor"));
	}

}
