/*
 * Lists the supported file types with their extensions and maps a file name to a type by its
 * ending, ignoring case.
 */
package com.lorretra.river.docs;

public enum DocumentType {
	DOC(".doc"),
	DOCX(".docx"),
	PPT(".ppt"),
	PPTX(".pptx"),
	XLS(".xls"),
	XLSX(".xlsx"),
	RTF(".rtf"),
	TXT(".txt"),
	CSV(".csv"),
	PDF(".pdf");
	
	public final String extension;
	DocumentType(String extension) {
		this.extension = extension;
	}
	
	/**
	 * Constants are checked in declared order, so "report.DOCX" gives DOCX; no match returns null,
	 * and a null name throws.
	 */
	public static DocumentType getDocType(String fileName) {
		String lowerCaseFileName = fileName.toLowerCase();
		for (DocumentType documentType : DocumentType.values()) {
			if (lowerCaseFileName.endsWith(documentType.extension)) {
				return documentType;
			}
		}
		return null;
	}
}
