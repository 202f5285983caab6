/*
 * Stand-in for the phone's SMS. MicroEmulator looks the sms:// protocol up as this class; this one
 * stands ahead of microemu-jsr-120's, whose newMessage returns nothing. A message is "sent" by
 * printing "SMS to <address>: <text>"; a message to an empty number fails, as on a phone.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	public javax.microedition.io.Connection open(String name) throws IOException {
		return this;
	}

	/**
	 * Any type gives a text message here.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public Message newMessage(String type, String address) {
		Message message = newMessage(type);
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String address = message.getAddress();
		if (address == null || address.length() <= "sms://".length()) {
			throw new IOException("no number to send to");
		}
		System.out.println("SMS to " + address + ": " + ((TextMessage) message).getPayloadText());
	}

	/**
	 * Always 1; a phone counts the segments the text needs.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no messages arrive here");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
