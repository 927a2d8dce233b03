/*
 * Plain data holder for a game role's report fields; the Javadoc marks the first five strings as
 * required and the rest as optional. No setter validates or normalises input, so a null string or
 * any number passed in replaces the default unchanged. Strings start empty, so an unset field
 * reads as an empty string rather than null.
 */
package com.cyvino.sdk.open;

/**
 * 角色数据上报实体
 */
public class RoleInfo {

    /** 必选 */
    private String serverId = "", serverName = "", roleName = "", roleId = "", roleLevel = "";

    /** 可选 */
    private String roleCombat = "", balance = "", partyName = "";
    /**
     * Optional numbers start at -1 rather than 0, so a field left untouched differs from one
     * explicitly set to zero.
     */
    private int vipLevel = -1, gender = -1;
    /**
     * Kept as long, unlike the int fields above; both also start at -1 until set.
     */
    private long roleCtime = -1L, power = -1L;

    public String getServerId() {
        return serverId;
    }

    /**
     * Accepts null, which would replace the empty-string default.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleCombat() {
        return roleCombat;
    }

    public void setRoleCombat(String roleCombat) {
        this.roleCombat = roleCombat;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public long getRoleCtime() {
        return roleCtime;
    }

    public void setRoleCtime(long roleCtime) {
        this.roleCtime = roleCtime;
    }

    public long getPower() {
        return power;
    }

    public void setPower(long power) {
        this.power = power;
    }

    public RoleInfo() {
        // 默认数值已由上方字段初始化
    }
}
