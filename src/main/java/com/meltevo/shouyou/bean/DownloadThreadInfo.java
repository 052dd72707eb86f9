/*
 * Records one thread's start and end positions within a download, how much of that range is done,
 * and the url and file path, all fixed at construction.
 */
package com.meltevo.shouyou.bean;

/** One thread's part of a multi-threaded download. */
public class DownloadThreadInfo {
	private int threadId;
	private int startPos;
	private int endPos;
	/**
	 * Progress and both range bounds are ints, so no offset can exceed Integer.MAX_VALUE bytes.
	 */
	private int compeleteSize;
	private String url;
	private String filepath;

	public DownloadThreadInfo(int threadId, int startPos, int endPos,
			int compeleteSize, String url, String filepath) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
		this.filepath = filepath;
	}
	public int getThreadId() {
		return threadId;
	}
	public int getStartPos() {
		return startPos;
	}
	public int getEndPos() {
		return endPos;
	}
	public int getCompeleteSize() {
		return compeleteSize;
	}
	public String getUrl() {
		return url;
	}
	public String getFilepath() {
		return filepath;
	}
}
