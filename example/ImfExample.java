/*
 * Loads an IMFConfig from the properties file named by the first argument, then runs in one of two
 * modes. In listen mode it opens a connection with keep-alive and registers a MessageConsumer for
 * one command ID on the service's broadcaster. It then loops forever, answering each request with
 * a response whose body is the request text in upper case. In any other mode it builds a request
 * that needs a response, opens a connection and waits for the answer. The body helper joins a
 * message's data blocks into UTF-8 text for both modes.
 */
import com.h3c.imf.CreateMessageParameter;
import com.h3c.imf.IMFConfig;
import com.h3c.imf.IMFConnection;
import com.h3c.imf.Message;
import com.h3c.imf.MessageConsumer;
import com.h3c.imf.MessageFactory;
import com.h3c.imf.MessageService;
import com.h3c.imf.MessageTarget;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Example: one process listens for a command ID and answers each request in upper case, another
 * sends it a request and prints the answer.
 * 
 * <pre>
 * ImfExample &lt;config.properties&gt; listen &lt;commandId&gt;
 * ImfExample &lt;config.properties&gt; send &lt;procId&gt; &lt;commandId&gt; &lt;text&gt;
 * </pre>
 */
public class ImfExample {

	public static void main(String[] args) throws Exception {
		IMFConfig config = new IMFConfig();
		InputStream in = new FileInputStream(args[0]);
		try {
			config.load(in);
		} finally {
			in.close();
		}
		MessageFactory factory = MessageFactory.getInstance();
		// The listen branch never leaves its loop, so the send code below runs whenever the second
		// argument is anything other than listen.
		if ("listen".equals(args[1])) {
			IMFConnection connection = new IMFConnection(config);
			connection.open();
			connection.enableKeepAlive();
			MessageService service = connection.createService();
			MessageConsumer consumer = new MessageConsumer(service.getMessageBroadcaster());
			// After registering, requests for this command ID reach the consumer, and receive()
			// blocks until the next one arrives.
			consumer.register(Long.parseLong(args[2]));
			System.out.println("Listening for command " + args[2]);
			while (true) {
				Message request = consumer.receive();
				String text = body(request);
				System.out.println("Request from proc " + request.getSource().getProcId() + ", command "
						+ request.getCommandId() + ": " + text);
				ByteBuffer answer = ByteBuffer.wrap(text.toUpperCase().getBytes("UTF-8"));
				// response(request, answer) addresses the reply to the request's source and keeps
				// its command ID, so the waiting sender's future completes with it.
				service.sendMessage(factory.createMessage(CreateMessageParameter.response(request, answer)));
			}
		}
		MessageTarget target = MessageFactory.createTarget(Integer.parseInt(args[2]));
		Message request = factory.createMessage(CreateMessageParameter.requestWithResponse(target,
				Long.parseLong(args[3]), ByteBuffer.wrap(args[4].getBytes("UTF-8"))));
		IMFConnection connection = new IMFConnection(config);
		connection.open();
		try {
			// The wait is bounded by the configured message timeout, read as seconds; if no answer
			// comes, get throws TimeoutException and the finally block still closes the
			// connection.
			Message answer = connection.createService().sendMessage(request)
					.get(config.getMsgTimeout(), TimeUnit.SECONDS);
			System.out.println("Answer from proc " + answer.getSource().getProcId() + ": " + body(answer));
		} finally {
			connection.close();
		}
	}

	/**
	 * All blocks are joined before decoding, so a UTF-8 character split across two blocks still
	 * decodes whole; reading moves each buffer's position to its limit.
	 */
	private static String body(Message msg) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (ByteBuffer buffer : msg.getData()) {
			byte[] block = new byte[buffer.remaining()];
			buffer.get(block);
			bytes.write(block);
		}
		return bytes.toString("UTF-8");
	}
}
