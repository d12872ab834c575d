/*
 * Builds the JSON document and type mapping for indexing file documents. Each document holds id,
 * file name, path, the document type's name and, when present, its text. The mapping declares the
 * document type as an exact-match string and the file name and content as strings with term
 * vectors. A sub-field using the configured analyzer is added only when the analyzer flag is set.
 */
package com.lorretra.river.data;

import com.lorretra.river.sessions.files.FileDocument;

import java.io.IOException;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

public class DocumentContentDelegator implements ContentDelegator<String, FileDocument> {
	
	public static final String CONTENT_FIELD = "content";
	public static final String FILE_NAME_FIELD = "fileName";
    public static final String DOCUMENT_TYPE_FIELD = "documentType";
	/**
	 * When true, the file name and content mappings gain a "matchboxed" sub-field analyzed with
	 * analyzer.
	 */
	private boolean useMatchBoxAnalyzer;
    private String analyzer;
	
	public DocumentContentDelegator() {
		// The flag is off by default, so the named analyzer is stored but left out of mappings.
		this(false, "matchbox_language_analyzer_DUT");
    }
	
	public DocumentContentDelegator(boolean useMatchBoxAnalyzer, String analyzer) {
		this.useMatchBoxAnalyzer = useMatchBoxAnalyzer;
		this.analyzer = analyzer;
	}

    @Override
	public XContentBuilder getXContentBuilder(FileDocument fileDocument) throws IOException {
		XContentBuilder contentBuilder = XContentFactory.jsonBuilder();
		contentBuilder.startObject();
		contentBuilder.field("id", fileDocument.getId());
		contentBuilder.field(FILE_NAME_FIELD, fileDocument.getFileName());
		contentBuilder.field("path", fileDocument.getPath());
        // Documents without content get no content field at all, not an empty one.
        if (fileDocument.hasContent()) {
            contentBuilder.field(CONTENT_FIELD, fileDocument.getContent());
		}
        // getDocumentType must not return null here, or name() throws.
        contentBuilder.field(DOCUMENT_TYPE_FIELD, fileDocument.getDocumentType().name());
        contentBuilder.endObject();
        return contentBuilder;
	}

    @Override
	public XContentBuilder getMapping(String typeName) throws IOException {
		
		XContentBuilder map = XContentFactory.jsonBuilder();
		
		// The shape is {typeName: {properties: {...}}}; the two endObject calls after the block
		// close the type object and the outer object.
		map.startObject().field(typeName);

        map.startObject();
        map.field("properties");
        {
        	map.startObject();
        	createFacetField(map, DOCUMENT_TYPE_FIELD);
            // Suggest is passed as false, so neither field gets a completion sub-field.
            createField(map, FILE_NAME_FIELD, false, useMatchBoxAnalyzer);
            createField(map, CONTENT_FIELD, false, useMatchBoxAnalyzer);
            map.endObject();
        }
        map.endObject();
        map.endObject();
        
		return map;
	}
	
	/**
	 * Writes entryName as a string with positions and offsets in its term vectors, plus a "fields"
	 * object. With both flags false that object is empty. Each startObject here is matched by an
	 * endObject before returning, so the caller's nesting stays balanced.
	 */
	public void createField(XContentBuilder map, String entryName, boolean suggest, boolean matchboxed) throws IOException {
	    map.field(entryName);
	    {
	        map.startObject().field("type", "string").field("term_vector",
	            "with_positions_offsets");
	        map.field("fields");
	        {
	            map.startObject();
	            if (matchboxed) {
	                map.field("matchboxed")
	                    .startObject()
	                    .field("type", "string")
	                    .field("term_vector",
	                        "with_positions_offsets")
	                    .field("index", "analyzed")
	                    .field("analyzer", analyzer).endObject();
	            }
	            if (suggest) {
	                map.field("suggest").startObject()
	                    .field("type", "completion")
	                    .field("analyzer", "simple").endObject();
	            }
	            map.endObject();
	        }
	        map.endObject();
	    }

	}
	
	/**
	 * Declares entryName as a string that is not analyzed, so each value is indexed whole, as
	 * facets need.
	 */
	public void createFacetField(XContentBuilder map, String entryName) throws IOException {
	    map.field(entryName);
	        map.startObject();
	        map.field("type", "string");
	        map.field("index", "not_analyzed");
	        map.endObject();

	}

}
