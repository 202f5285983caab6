/*
 * Sends text as an SMS to phone over a Wireless Messaging connection, then opens the view named by
 * successTarget or failureTarget according to the outcome.
 */
package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsAction extends MenuItem {
	private String phone, successTarget, failureTarget;
	/**
	 * Unsubstituted copies of phone and both targets, so applyParams always rebuilds them from the
	 * original placeholders.
	 */
	private String phoneTemplate, successTemplate, failureTemplate;

	public SmsAction(String style, String align, String text, String phone, String successTarget, String failureTarget, String target) {
		super(style, align, text, target);
		this.phone = phone;
		this.successTarget = successTarget;
		this.failureTarget = failureTarget;
		this.phoneTemplate = phone;
		this.failureTemplate = failureTarget;
		this.successTemplate = successTarget;
	}
	
	public final void perform() {
		// Any Throwable while opening, building, sending or closing sets hasError, including a
		// failure in close after a send.
		MessageConnection conn = null;
		boolean hasError = false;
		
		try {
			String addr = "sms://" + this.phone;
			conn = (MessageConnection) Connector.open(addr);
			try {
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setAddress(addr);
				msg.setPayloadText(this.text);
				conn.send(msg);
			} catch (Throwable e) {
				hasError = true;				
			} finally {
				conn.close();
				conn = null;
			}
		} catch (Throwable e) {
			hasError = true;
		} 
		
		// The follow-up view is loaded through a throwaway MenuAction carrying this item's target.
		if (!hasError) (new MenuAction(null, null, this.successTarget, target)).perform();
		else (new MenuAction(null, null, this.failureTarget, target)).perform();
	}

	public final void applyParams(Vector args) {
		this.phone = super.substitute(this.phoneTemplate, args);
		this.text = super.substitute(super.template, args);
		this.successTarget = super.substitute(this.successTemplate, args);
		this.failureTarget = super.substitute(this.failureTemplate, args); 
	}
}
