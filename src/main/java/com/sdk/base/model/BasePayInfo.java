/*
 * Order fields shared by pay requests: the role, a description and two extra strings.
 */
package com.sdk.base.model;

public class BasePayInfo {
	private NPCRoleInfo roleInfo;
	private String desc;
	private String ext;
	private String ext2;

	public void setRoleInfo(NPCRoleInfo roleInfo) {
		this.roleInfo = roleInfo;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getExt() {
		return ext;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	/**
	 * Leaves out roleInfo; fields never set print as the text null.
	 */
	@Override
	public String toString() {
		return "desc='" + desc + "', ext='" + ext + "', ext2='" + ext2 + "'";
	}
}
