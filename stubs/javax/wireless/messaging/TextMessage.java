/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry serves.
 * Interfaces only: nothing here implements them, so no message is ever sent.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setAddress(String address);

	void setPayloadText(String text);
}
