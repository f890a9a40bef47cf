/*
 * Role fields that each role event overwrites from its positional args.
 */
package com.sdk.base.model;

/**
 * The current role, from the script's role events: {serverId, serverName, roleId, roleName, level, ...}.
 */
public class NPCRoleInfo {
	private String serverId;
	private String serverName;
	private String roleId;
	private String roleName;
	private String level;
	/**
	 * Holds the caller's array as given.
	 */
	private Object[] balance;

	public NPCRoleInfo() {
	}

	/**
	 * A null array changes nothing; a short array or null entries keep the old values, e.g. {"s1",
	 * null} sets serverId to s1 and leaves serverName as it was.
	 */
	private void setRoleArgs(Object[] args) {
		if (args == null) {
			return;
		}
		serverId = arg(args, 0, serverId);
		serverName = arg(args, 1, serverName);
		roleId = arg(args, 2, roleId);
		roleName = arg(args, 3, roleName);
		level = arg(args, 4, level);
	}

	private static String arg(Object[] args, int i, String old) {
		// Non-string values become text, e.g. level 12 is stored as "12".
		return args.length > i && args[i] != null ? String.valueOf(args[i]) : old;
	}

	public void setCreateRoleArgs(Object[] args) {
		setRoleArgs(args);
	}

	public void setRegisterArgs(Object[] args) {
		setRoleArgs(args);
	}

	public void setLevelupArgs(Object[] args) {
		setRoleArgs(args);
	}

	public void setSubmitArgs(Object[] args) {
		setRoleArgs(args);
	}

	/** Keeps the arguments of the last paid order. */
	public void setBalance(Object[] args) {
		balance = args;
	}

	public String getServerId() {
		return serverId;
	}

	public String getRoleId() {
		return roleId;
	}
}
