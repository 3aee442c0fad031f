package com.sysabex.sdk.model;

/**
 * An attachment ready to send: its bare file name and its Base64 content.
 */
public class AttachmentPair {
	private final String _name;
	private final String _content;

	public AttachmentPair(String name, String content) {
		_name = name;
		_content = content;
	}
}
