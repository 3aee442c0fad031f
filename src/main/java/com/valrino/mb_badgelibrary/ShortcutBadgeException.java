/*
 * Checked exception that carries only a message string.
 */
package com.valrino.mb_badgelibrary;

@Deprecated
public class ShortcutBadgeException extends Exception {

	public ShortcutBadgeException(String message) {
		super(message);
	}
}
