/*
 * Checks that Version parses major.minor.micro.qualifier with surrounding spaces ignored, rejects
 * malformed strings, and that equals, hashCode and compareTo ignore the qualifier while
 * compareToWithQualifier orders by it.
 */
package com.ibm.xsp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesAndWritesVersions() {
		Version v = Version.parseVersion(" 9.0.1.v20131122-beta.2 ");
		assertEquals(9, v.getMajor());
		assertEquals(0, v.getMinor());
		assertEquals(1, v.getMicro());
		assertEquals("v20131122-beta.2", v.getQualifier());
		assertEquals("9.0.1.v20131122-beta.2", v.toString());
		assertEquals("8.5", new Version("8.5").toString());
		// Each string must throw IllegalArgumentException; fail(bad) names the one that parsed.
		for(String bad: new String[]{"", "1..2", "1.", "a.1", "1.2.x"}) {
			try {
				Version.parseVersion(bad);
				fail(bad);
			} catch(IllegalArgumentException ex) {
			}
		}
	}

	@Test
	public void comparesWithoutThenWithQualifier() {
		Version a = new Version("9.0.1.a");
		Version b = new Version("9.0.1.b");
		// a and b differ only in qualifier, so they are equal and hash alike.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertEquals(0, a.compareTo(b));
		assertTrue(a.compareToWithQualifier(b) < 0);
		assertTrue(new Version("9.0").compareTo(Version.CurrentRuntimeVersion) < 0);
		assertTrue(new Version("10.0.0").compareTo(new Version("9.9.9")) > 0);
		assertTrue(Version.CurrentRuntimeVersion.compareTo(9, 0, 0) == 0);
	}
}
