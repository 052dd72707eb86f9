/*
 * Bundles one task as given at construction: its id, name, icon, size, url and detail text, a
 * state, the package name, its list of reward rules and the time played.
 */
package com.meltevo.shouyou.task;

import java.util.List;

/** A play-time task: its game, description, reward steps and the time played so far (seconds). */
public class TaskInfo {
	private int taskId;
	private String taskName;
	private String taskIcon;
	private int taskSize;
	private String url;
	private String taskDetail;
	private int state;
	private String pkgName;
	/**
	 * The caller's list is stored as passed, so later changes to it show through getRules.
	 */
	private List<TaskRule> rules;
	/**
	 * duration counts seconds, while each TaskRule time counts minutes. Comparing them needs a
	 * factor of 60; for example, a 5-minute step is reached at 300.
	 */
	private long duration;

	public TaskInfo(int taskId, String taskName, String taskIcon, int taskSize, String url,
			String taskDetail, int state, String pkgName, List<TaskRule> rules, long duration) {
		this.taskId = taskId;
		this.taskName = taskName;
		this.taskIcon = taskIcon;
		this.taskSize = taskSize;
		this.url = url;
		this.taskDetail = taskDetail;
		this.state = state;
		this.pkgName = pkgName;
		this.rules = rules;
		this.duration = duration;
	}
	public int getTaskId() {
		return taskId;
	}
	public String getTaskName() {
		return taskName;
	}
	public String getTaskIcon() {
		return taskIcon;
	}
	public int getTaskSize() {
		return taskSize;
	}
	public String getUrl() {
		return url;
	}
	public String getTaskDetail() {
		return taskDetail;
	}
	public String getPkgName() {
		return pkgName;
	}
	public List<TaskRule> getRules() {
		return rules;
	}
	public long getDuration() {
		return duration;
	}
}
