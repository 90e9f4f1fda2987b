package com.htc.tetheringguard;

import android.os.Message;

public class MessageResult {
	public Object	msg;
	public Object	result;
	public Throwable	exception;

	public MessageResult(Object msg, Object result, Throwable exception) {
		this.msg = msg;
		this.result = result;
		this.exception = exception;
	}

	/**
	 * Replaces msg.obj with a wrapper holding the old obj; ApnRequester.takeResult reverses it.
	 * Wrapping twice nests wrappers.
	 */
	public static MessageResult wrap(Message msg, Object res, Throwable t) {
		MessageResult mr = new MessageResult(msg.obj, res, t);
		msg.obj = mr;
		return mr;
	}
}
