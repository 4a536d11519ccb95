package com.calnelor.discount.enums;

/**
 * Sales source of a coupon, compared as a String with SourceOrder.Discount.salesSource.
 */
public enum SalesSourceEnum {

    HEAD("HEAD", "总部"),;

    /**
     * 代码
     */
    private final String code;
    /**
     * 描述
     */
    private final String description;

    SalesSourceEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
