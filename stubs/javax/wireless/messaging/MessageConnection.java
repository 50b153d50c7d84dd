/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry serves.
 * Interfaces only: MicroEmulator has no sms:// connection, so Connector.open fails and no message is sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
