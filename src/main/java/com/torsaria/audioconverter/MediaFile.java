package com.torsaria.audioconverter;

import java.io.File;

public final class MediaFile {
	
	public long fileId = -1;
	public String fileName = null;
	public String filePath = null;

	public MediaFile() {}
	
	/**
	 * fileName is the last path segment, e.g. "a.mp3" for "/x/a.mp3"; fileId stays -1.
	 */
	public MediaFile(String path) {
		File file = new File(path);
		fileName = file.getName();
		filePath = path;
	}
	
	/**
	 * @return file name without extension
	 */
	public final String getBaseName() {
		int point = fileName.lastIndexOf(".");
		// point>0 leaves dot-leading names whole: ".ogg" stays ".ogg", while "song.tar.gz" gives
		// "song.tar".
		return (point>0)?fileName.substring(0, point):fileName;
	}
	
	/**
	 * The file list shows each file by its name.
	 */
	@Override
	public final String toString() {
		return fileName;
	}
	
}
