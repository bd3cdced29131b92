package com.galmetor.sds.backend.contentProvider;

import android.net.Uri;

/**
 * Client-side URIs for SDSContentProvider. Each path segment must equal a path registered in that
 * provider's UriMatcher.
 */
public final class ProviderUris {

	// AUTH should be Unique one
	private static final String AUTH = "com.galmetor.sds.contentprovider";
	/**
	 * AUTH must match the authority string in SDSContentProvider, or no URI here will match.
	 */
	static final public Uri rootUri = Uri.parse("content://" + AUTH + "/");
	static final public Uri fileUri = Uri.parse("content://" + AUTH + "/"
			+ "file");
	static final public Uri pageUri = Uri.parse("content://" + AUTH + "/"
			+ "page");
	static final public Uri pageAnnotationUri = Uri.parse("content://" + AUTH
			+ "/" + "page_annotation");
	static final public Uri vwfileUri = Uri.parse("content://" + AUTH + "/"
			+ "vwfile");
	static final public Uri searchFilesViewUri = Uri.parse("content://" + AUTH
			+ "/" + "search_files_view");
	static final public Uri ocrSettingsUri = Uri.parse("content://" + AUTH
			+ "/" + "ocr_settings");
	static final public Uri pdfSettingsUri = Uri.parse("content://" + AUTH
			+ "/" + "pdf_settings");

}
