/*
 * Checks ReflectUtil.getDeclaredFieldValue on private instance fields, on a static field read
 * through the Class, and on dotted paths through nested objects. It also checks that missing,
 * empty or null names throw NoSuchFieldException.
 */
package org.alrovo.quartz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReflectUtilTest {

	private static String label = "static";

	private final String name;
	private final ReflectUtilTest inner;

	public ReflectUtilTest() {
		// JUnit calls this public constructor, which builds a three-level chain, so
		// inner.inner.name reaches the innermost name.
		this("outer", new ReflectUtilTest("inner", new ReflectUtilTest("innermost", null)));
	}

	private ReflectUtilTest(String name, ReflectUtilTest inner) {
		this.name = name;
		this.inner = inner;
	}

	@Test
	public void readsPrivateStaticAndNestedFields() throws Exception {
		assertEquals("outer", ReflectUtil.getDeclaredFieldValue(this, "name"));
		assertEquals("static", ReflectUtil.getDeclaredFieldValue(ReflectUtilTest.class, "label"));
		assertEquals("innermost", ReflectUtil.getDeclaredFieldValue(this, "inner.inner.name"));
	}

	@Test
	public void missingOrEmptyNameIsNoSuchField() {
		// Covers a missing top-level field, a missing field one level down, the empty name and
		// null.
		for (String fieldName : new String[] { "missing", "inner.missing", "", null }) {
			try {
				ReflectUtil.getDeclaredFieldValue(this, fieldName);
				fail(fieldName);
			} catch (NoSuchFieldException e) {
				// expected
			}
		}
	}

}
