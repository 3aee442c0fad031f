package com.minozo.utility;

import java.io.File;

/**
 * A local file and the S3 key it is uploaded under.
 */
public class UploadFile {

	private String key;
	private File file;

	public UploadFile(String key, File file) {
		this.key = key;
		this.file = file;
	}

	public String getKey() {
		return key;
	}

	public File getFile() {
		return file;
	}
}
