package com.meltevo.shouyou.task;

/** A reward step of a task: play time in minutes, its gold, and whether it is collected (1). */
public class TaskRule {
	private int time;
	private int gold;
	private int isgot;

	public TaskRule(int time, int gold, int isgot) {
		this.time = time;
		this.gold = gold;
		this.isgot = isgot;
	}
	public int getTime() {
		return time;
	}
	public int getGold() {
		return gold;
	}
	public int getIsgot() {
		return isgot;
	}
}
