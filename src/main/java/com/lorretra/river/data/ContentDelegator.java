/*
 * Turns a persistent object into an Elasticsearch JSON document and builds the mapping for a named
 * type.
 */
package com.lorretra.river.data;

import java.io.IOException;

import org.elasticsearch.common.xcontent.XContentBuilder;

public interface ContentDelegator<S extends Comparable<S>, T extends PersistentObject<S>> {
	
	XContentBuilder getXContentBuilder(T obj) throws IOException;
	XContentBuilder getMapping(String typeName) throws IOException;

}
