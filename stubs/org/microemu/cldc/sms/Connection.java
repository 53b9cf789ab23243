/*
 * Stand-in for the SMS network, which is a device's service: MicroEmulator's Connector finds this
 * class for "sms://" addresses. send prints to standard output what the network would carry.
 */
package org.microemu.cldc.sms;

import org.microemu.cldc.ClosedConnection;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connection implements ClosedConnection, MessageConnection {
	private String _number;

	/**
	 * Takes the number from "sms://<number>"; refuses an address with no digit in it.
	 */
	public javax.microedition.io.Connection open(String name) {
		_number = name.substring(name.indexOf("://") + 3);
		for (int i = 0; i < _number.length(); i++) {
			if (Character.isDigit(_number.charAt(i))) {
				return this;
			}
		}
		throw new IllegalArgumentException("Malformed address: " + name);
	}

	public Message newMessage(String type) {
		// Any type gives a text message here, unlike JSR 120, which refuses unknown types.
		return new Text();
	}

	public void send(Message msg) {
		System.out.println("SMS to " + _number + ": " + ((Text) msg)._text);
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String _text;

		public void setPayloadText(String data) {
			_text = data;
		}
	}
}
