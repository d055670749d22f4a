/*
 * Tests ByteUtils and ByteBufferInputStream. An ASN.1 type of two octet strings is encoded, then
 * decoded from one buffer and from the encoding split in two; malformed input must raise
 * ASN1Exception. The unsigned conversions are checked at both ends of their ranges and just
 * outside them. dumpBuffer and reading one stream across several buffers are also covered.
 */
package com.h3c.imf.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.asn1.ASN1Exception;
import com.ibm.asn1.ASN1Type;
import com.ibm.asn1.BERDecoder;
import com.ibm.asn1.BEREncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class ByteUtilsTest {

	/** A caller's own type: a name and a value. */
	public static class Pair extends ASN1Type {
		/**
		 * Fields start as empty arrays, so a Pair encodes even when nothing is set.
		 */
		byte[] name = {};
		byte[] value = {};

		@Override
		public void encode(BEREncoder enc) throws ASN1Exception {
			enc.encodeOctetString(name);
			enc.encodeOctetString(value);
		}

		@Override
		public void decode(BERDecoder dec) throws ASN1Exception {
			name = dec.decodeOctetString();
			value = dec.decodeOctetString();
		}
	}

	@Test
	public void asn1ValuesRoundTripFromOneOrManyBuffers() throws Exception {
		Pair pair = new Pair();
		pair.name = "key".getBytes();
		// A 300-byte value with its last byte set makes a truncated decode fail the comparison.
		pair.value = new byte[300];
		pair.value[299] = 9;
		ByteBuffer encoded = ByteUtils.encodeASN1(pair);

		Pair one = (Pair) ByteUtils.decodeASN1(encoded, Pair.class);
		assertArrayEquals(pair.name, one.name);
		assertArrayEquals(pair.value, one.value);
		// Decoding leaves the source buffer's position at 0.
		assertEquals(0, encoded.position());

		// The split after byte 4 falls inside the encoding, so the decoder must read across the
		// two buffers.
		ByteBuffer head = encoded.duplicate();
		head.limit(4);
		ByteBuffer tail = encoded.duplicate();
		tail.position(4);
		Pair many = (Pair) ByteUtils.decodeASN1(Arrays.asList(head, tail), Pair.class);
		assertArrayEquals(pair.name, many.name);
		assertArrayEquals(pair.value, many.value);
	}

	@Test
	public void malformedBufferGivesAsn1Exception() throws Exception {
		// Each array is malformed, and the decoder must report that as ASN1Exception, not another
		// exception type.
		for (byte[] bad : new byte[][] { { 0x30, 0x01, 0x00 }, { 0x04, 0x05, 0x01 } }) {
			try {
				ByteUtils.decodeASN1(ByteBuffer.wrap(bad), Pair.class);
				fail();
			} catch (ASN1Exception expected) {
			}
		}
	}

	@Test
	public void unsignedConversionsRoundTripWithinTheirRange() {
		// 1 + 2 + 4 = 7 bytes, enough for one unsigned byte, short and long.
		ByteBuffer buffer = ByteBuffer.allocate(7);
		buffer.put(ByteUtils.uCharToByte((short) 255));
		buffer.put(ByteUtils.uShortToBytes(65535));
		buffer.put(ByteUtils.uLongToBytes(4294967295L));
		// Bytes are written big-endian: 0x01020304 gives 1, 2, 3, 4.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteUtils.uLongToBytes(0x01020304L));
		buffer.flip();
		assertEquals(255, ByteUtils.uCharFromByte(buffer));
		assertEquals(65535, ByteUtils.uShortFromBytes(buffer));
		assertEquals(4294967295L, ByteUtils.uLongFromBytes(buffer));

		// Each value is one past either end of its range, and a little-endian buffer is refused
		// when reading a short.
		Runnable[] outOfRange = { () -> ByteUtils.uCharToByte((short) 256), () -> ByteUtils.uCharToByte((short) -1),
				() -> ByteUtils.uShortToBytes(65536), () -> ByteUtils.uShortToBytes(-1),
				() -> ByteUtils.uLongToBytes(4294967296L), () -> ByteUtils.uLongToBytes(-1),
				() -> ByteUtils.uShortFromBytes(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)) };
		for (Runnable conversion : outOfRange) {
			try {
				conversion.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void dumpBufferShowsTheWholeBufferInHex() {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 0x0A, (byte) 0xFF });
		buffer.get();
		// The whole buffer is shown, not just what remains after position 1, as lowercase hex
		// without padding, each byte followed by a space; the position is left as it was.
		assertEquals("a ff ", ByteUtils.dumpBuffer(buffer));
		assertEquals(1, buffer.position());
	}

	@Test
	public void streamReadsAcrossBuffers() throws Exception {
		// The null and the empty buffer are skipped, so available is the 2 + 3 bytes of the
		// others.
		ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(new byte[] { 1, 2 }), null,
				ByteBuffer.allocate(0), ByteBuffer.wrap(new byte[] { 3, 4, 5 }));
		assertEquals(5, in.available());
		assertEquals(1, in.read());
		byte[] read = new byte[10];
		// This read crosses from the first buffer into the last.
		assertEquals(3, in.read(read, 0, 3));
		assertArrayEquals(new byte[] { 2, 3, 4 }, Arrays.copyOf(read, 3));
		// Only one byte is left, so read returns 1 even though the array holds 10.
		assertEquals(1, in.read(read));
		assertEquals(5, read[0]);
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(read));
	}
}
