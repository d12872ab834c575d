/*
 * Callback that receives each piece of text a document parser extracts, one call per piece.
 */
package com.lorretra.river.docs;

public interface TextEventHandler {
	public void handleEvent(String text);
}
