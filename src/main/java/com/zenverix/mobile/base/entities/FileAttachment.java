/*
 * A data holder keyed locally by a PrimaryKey created with it and remotely by a server key.
 * Callers set the name, path, bytes and thumbnail, and the two has* checks report whether a
 * thumbnail and a path are present.
 */
package com.zenverix.mobile.base.entities;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A file attached to a correspondence. The bytes are held only while the file travels in a
 * message; once saved, the file is found through its path.
 */
public class FileAttachment implements IPrimaryKeyed {

	private final PrimaryKey _key = new PrimaryKey();
	/**
	 * 0 until the server has assigned a key.
	 */
	private Long _serverKey = 0L;
	private String _fileName;
	private String _filePath;
	private byte[] _file;
	private Bitmap _imageThumbnail;

	public FileAttachment() {
	}

	/**
	 * An attachment of a local file, named after it and not yet known to the server.
	 */
	public FileAttachment(File file) {
		// Only the name and path come from the file. The bytes and thumbnail stay null, and the
		// server key stays 0.
		_fileName = file.getName();
		_filePath = file.getAbsolutePath();
	}

	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	public Long getServerKey() {
		return _serverKey;
	}

	public void setServerKey(Long serverKey) {
		_serverKey = serverKey;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}

	public String getFilePath() {
		return _filePath;
	}

	public void setFilePath(String filePath) {
		_filePath = filePath;
	}

	public byte[] getFile() {
		return _file;
	}

	public void setFile(byte[] file) {
		_file = file;
	}

	public Bitmap getImageThumbnail() {
		return _imageThumbnail;
	}

	public void setImageThumbnail(Bitmap imageThumbnail) {
		_imageThumbnail = imageThumbnail;
	}

	public boolean hasThumbnail() {
		return _imageThumbnail != null;
	}

	/**
	 * True once the file has a local path; the path is cleared when the file is found missing.
	 */
	public boolean hasFileSaved() {
		// A null path and an empty path both count as not saved.
		return _filePath != null && !_filePath.isEmpty();
	}
}
