/*
 * Plain mutable holder for one payment order that QNApi.pay keeps until the pay flow finishes and
 * turns into JSON for the H5 pay page. The string fields start as empty strings, so an order with
 * unset fields still gives empty JSON values; the setters store whatever they are given, null
 * included.
 */
package com.cyvino.sdk.open;

/**
 * 支付订单实体
 */
public class OrderInfo {

    private String productId = "", cpOrderId = "", productName = "", serverId = "", roleId = "",
            roleName = "", extension = "";
    /** 金额 */
    private int amount;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
