/*
 * Holds a genre's name, numeric id and icon string, each filled in through its own setter.
 */
package com.meltevo.shouyou.bean;

/** A game genre. */
public class GameType {
	private String typeName;
	private int typeId;
	private String typeIcon;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public void setTypeIcon(String typeIcon) {
		this.typeIcon = typeIcon;
	}
}
