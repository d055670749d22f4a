/*
 * Tests IMFConfig loading, saving and validation. load reads properties text; the tests show it
 * accepts compatible key names, keys in any case and hex numbers. save and toString both produce
 * text that load reads back, and cloning gives an independent copy. The last two tests check what
 * isValid reports and which values setters and load refuse.
 */
package com.h3c.imf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IMFConfigTest {

	private static IMFConfig load(String text) throws Exception {
		IMFConfig config = new IMFConfig();
		// ISO-8859-1 is the encoding Properties.load uses for byte streams, so the text reaches
		// load byte for byte.
		config.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		return config;
	}

	@Test
	public void loadReadsMainAndCompatibleKeysInAnyCase() throws Exception {
		IMFConfig config = load("COM.H3C.IMF.IMGHOST=img.local\njava.cpp.port=0x1F90\nJAVA.CPP.PROC.ID=12\n"
				+ "com.h3c.imf.procHandle=3\ncom.h3c.imf.metrics=TRUE\njava.cpp.timeout=0\n"
				+ "com.h3c.imf.numOfBroadcastThreads=7\n");
		assertEquals("img.local", config.getHostname());
		// The port is given in hex: 0x1F90 loads as 8080.
		assertEquals(8080, config.getPort());
		assertEquals(12, config.getProcID());
		assertEquals(3, config.getProcHandle());
		assertTrue(config.isEnableMetrics());
		// A timeout of 0 in the file loads as 1.
		assertEquals(1, config.getMsgTimeout());
		assertEquals(7, config.getNumOfBroadcastThreads());
		assertTrue(config.isValid());
	}

	@Test
	public void saveAndToStringAreReadBackByLoad() throws Exception {
		IMFConfig config = new IMFConfig("img.local", 9000, 5, 6);
		config.setMsgTimeout(9);
		config.setReaderThreadPriority(3);
		config.setEnableMetrics(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		config.save(out);
		// Both the saved stream and toString output must load back into the same settings.
		for (String text : new String[] { out.toString("ISO-8859-1"), config.toString() }) {
			IMFConfig copy = load(text);
			assertEquals("img.local", copy.getHostname());
			assertEquals(9000, copy.getPort());
			assertEquals(5, copy.getProcID());
			assertEquals(6, copy.getProcHandle());
			assertEquals(9, copy.getMsgTimeout());
			assertEquals(3, copy.getReaderThreadPriority());
			assertTrue(copy.isEnableMetrics());
		}
	}

	@Test
	public void cloneKeepsItsOwnProperties() throws Exception {
		IMFConfig config = new IMFConfig("img.local", 9000, 5);
		// Loading into the clone must not change the original, so the clone holds its own property
		// table.
		config.clone().load(new ByteArrayInputStream("com.h3c.imf.procID=6\n".getBytes("ISO-8859-1")));
		assertEquals("5", config.getProperty(IMFConfig.PROC_ID));
	}

	@Test
	public void invalidSettingsAreReported() throws Exception {
		// Each of these configurations is reported invalid.
		assertFalse(new IMFConfig().isValid());
		assertFalse(new IMFConfig("img.local", 65535, 1).isValid());
		assertFalse(new IMFConfig(" ", 1).isValid());
		assertFalse(new IMFConfig("img.local", 65536).isValid());
		IMFConfig config = new IMFConfig("img.local", 1);
		config.setNumOfBroadcastThreads(IMFConfig.DEFAULT_MAX_BROADCAST_THREAD + 1);
		assertFalse(config.isValid());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		config.save(out);
		// An invalid configuration saves nothing at all.
		assertEquals(0, out.size());
	}

	@Test
	public void settersAndLoadRejectBadValues() throws Exception {
		IMFConfig config = new IMFConfig();
		for (int priority : new int[] { 0, 11 }) {
			try {
				config.setBroadcastThreadPriority(priority);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		// Thread priorities outside 1 to 10 are refused, and the previous value, the default
		// normal priority, stays.
		assertEquals(Thread.NORM_PRIORITY, config.getBroadcastThreadPriority());
		// load refuses a blank port and a negative hex proc ID with IllegalArgumentException.
		for (String text : new String[] { "com.h3c.imf.imgPort= \n", "com.h3c.imf.procID=-0x1\n" }) {
			try {
				load(text);
				fail(text);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
