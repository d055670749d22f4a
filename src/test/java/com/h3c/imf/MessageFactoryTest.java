/*
 * Tests MessageFactory without a connection. It checks the range of each MessageTarget field, and
 * how requests and responses fill type, target and response flag. Other tests cover refused
 * parameters, Java serialization of messages and their clones, replacing a body after the buffers
 * were built, and normalize, which turns a caller's own Message into a MessageImpl.
 */
package com.h3c.imf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MessageFactoryTest {

	private static final MessageFactory FACTORY = MessageFactory.getInstance();

	@Test
	public void targetsAreRangeChecked() {
		// The largest accepted values: 65535 for the other three fields and 255 for the module ID.
		MessageTarget target = MessageFactory.createTarget(65535, 65535, (short) 255, 65535);
		assertEquals(255, target.getModuleId());
		// Each row puts one field just outside its range, either -1 or one past the maximum shown
		// above.
		int[][] bad = { { -1, 0, 0, 0 }, { 65536, 0, 0, 0 }, { 1, 65536, 0, 0 }, { 1, 0, 256, 0 },
				{ 1, 0, -1, 0 }, { 1, 0, 0, 65536 } };
		for (int[] values : bad) {
			try {
				MessageFactory.createTarget(values[0], values[1], (short) values[2], values[3]);
				fail(java.util.Arrays.toString(values));
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void requestsAndResponsesAreBuilt() {
		MessageTarget peer = MessageFactory.createTarget(2, 4);
		Message request = FACTORY.createMessage(CreateMessageParameter.request(peer, 9, ByteBuffer.wrap(new byte[3])));
		assertEquals(MessageType.REQUEST, request.getType());
		assertFalse(request.isNeedResponse());
		assertEquals(peer, request.getDestination());

		// A request may carry no body.
		Message asking = FACTORY.createMessage(CreateMessageParameter.requestWithResponse(peer, 9, null));
		Message again = FACTORY.createMessage(CreateMessageParameter.requestWithResponse(peer, 9, null));
		assertTrue(asking.isNeedResponse());
		// Two requests built from the same parameters get different sources.
		assertNotEquals(asking.getSource(), again.getSource());

		// The response keeps command 9 and swaps the request's source and destination.
		Message response = FACTORY.createMessage(CreateMessageParameter.response(asking, ByteBuffer.wrap(new byte[] { 7 })));
		assertEquals(MessageType.RESPONSE, response.getType());
		assertFalse(response.isNeedResponse());
		assertEquals(9, response.getCommandId());
		assertEquals(asking.getSource(), response.getDestination());
		assertEquals(asking.getDestination(), response.getSource());
	}

	@Test
	public void invalidParametersAreRefused() {
		MessageTarget peer = MessageFactory.createTarget(2);
		// Refused: a negative command ID, one of 2^32, and a REGISTER type passed through the
		// constructor.
		CreateMessageParameter[] bad = { CreateMessageParameter.request(peer, -1, null),
				CreateMessageParameter.request(peer, 0x100000000L, null),
				new CreateMessageParameter(peer, 1, null, MessageType.REGISTER, false) };
		for (CreateMessageParameter parameter : bad) {
			try {
				FACTORY.createMessage(parameter);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void serializedMessageReadsBackAndLeavesTheOriginal() throws Exception {
		for (int size : new int[] { 5, 10000 }) {
			byte[] body = new byte[size];
			// The last byte is set so that a truncated body fails the comparison.
			body[size - 1] = 42;
			Message original = FACTORY.createMessage(CreateMessageParameter.requestWithResponse(
					MessageFactory.createTarget(2, 3), 77, ByteBuffer.wrap(body)));
			// The data is read once before writing, to check that serialization still writes the
			// whole body afterwards.
			original.getData();

			for (Message written : new Message[] { original, original.clone() }) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new ObjectOutputStream(bytes).writeObject(written);
				Message copy = (Message) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

				assertEquals(original.getType(), copy.getType());
				assertEquals(original.getSource(), copy.getSource());
				assertEquals(original.getDestination(), copy.getDestination());
				assertEquals(77, copy.getCommandId());
				assertArrayEquals(body, ImgTestSupport.body(copy));
				// body(written) still returns everything after the write, so writing the message
				// does not use up its buffers.
				assertArrayEquals(body, ImgTestSupport.body(written));
			}
		}
	}

	@Test
	public void newBodyReplacesTheBuiltBlocks() {
		MessageImpl msg = (MessageImpl) FACTORY.createMessage(CreateMessageParameter.request(
				MessageFactory.createTarget(2), 9, ByteBuffer.wrap(new byte[] { 1 })));
		// The buffers are built before the body changes, so setBody must replace the built blocks.
		msg.getBuffers();
		msg.setBody(ByteBuffer.wrap(new byte[] { 2, 3 }));
		assertArrayEquals(new byte[] { 2, 3 }, ImgTestSupport.body(msg));
		// The second built buffer now holds the two new bytes.
		assertEquals(2, msg.getBuffers()[1].remaining());
	}

	/** A caller's own Message implementation. */
	private static Message own(final boolean needResponse) {
		return new Message() {
			public long getCommandId() {
				return 5;
			}

			public MessageType getType() {
				return MessageType.REQUEST;
			}

			// clone returns the same object, and getData builds a new buffer on each call.
			public Message clone() {
				return this;
			}

			public List<ByteBuffer> getData() {
				return Collections.singletonList(ByteBuffer.wrap(new byte[] { 1, 2 }));
			}

			public MessageTarget getDestination() {
				return MessageFactory.createTarget(2);
			}

			public MessageTarget getSource() {
				return MessageFactory.createTarget(1);
			}

			public boolean isNeedResponse() {
				return needResponse;
			}
		};
	}

	@Test
	public void normalizeKeepsTheNeedForResponse() {
		for (boolean needResponse : new boolean[] { true, false }) {
			// normalize must copy the response flag, command ID and body from the caller's
			// message.
			MessageImpl msg = MessageFactory.normalize(own(needResponse));
			assertEquals(needResponse, msg.isNeedResponse());
			assertEquals(5, msg.getCommandId());
			assertArrayEquals(new byte[] { 1, 2 }, ImgTestSupport.body(msg));
		}
	}
}
