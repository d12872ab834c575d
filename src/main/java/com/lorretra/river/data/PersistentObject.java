/*
 * Object with a comparable id, used to key items in sessions and indexed documents.
 */
package com.lorretra.river.data;

public interface PersistentObject<I extends Comparable<I>> {

	I getId();
	
}
