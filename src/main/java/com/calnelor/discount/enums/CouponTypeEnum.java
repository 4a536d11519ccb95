/*
 * Lists the discount and coupon kinds with a numeric code and a Chinese label each, and maps a
 * code back to its constant. The codes are not contiguous (14 jumps to 20, 25 to 29), so lookup
 * goes by value, not by position.
 */
package com.calnelor.discount.enums;

public enum CouponTypeEnum {

    COUPON(2, "优惠券"),
    DISCOUNT_ON_MINIMUM_PURCHASE(3, "满减"),
    RED_PACKET(4, "红包"),
    NEW_CUSTOMER_SPECIAL(5, "新客专项"),
    GIFT_CARD(6, "礼品卡"),
    PARTNER_DISCOUNT(7, "伙伴优惠"),
    GIFT_WITH_PURCHASE(8, "满赠"),
    PAYMENT_DISCOUNT(9, "支付优惠"),
    MEMBER_DISCOUNT(10, "会员优惠"),
    NEW_CUSTOMER_EXCLUSIVE(11, "新客专享"),
    MTH_ITEM_N_DISCOUNT(12, "第M份N折"),
    LIMITED_TIME_DISCOUNT(13, "限时折扣"),
    SPECIAL_OFFER_ADD_ON(14, "特惠加购"),
    POINTS_PRODUCT_DISCOUNT(20, "积分商品优惠"),
    POINTS_AS_CASH(21, "积分抵现"),
    PAID_MEMBERSHIP_DELIVERY_DISCOUNT(22, "付费会员卡配送费折扣"),
    QUEUE_SKIP_COUPON(23, "免排队券"),
    /**
     * fillDeliveryGoods matches this code and PAID_MEMBERSHIP_DELIVERY_DISCOUNT's 22 as the
     * strings "24" and "22" against a discount's type.
     */
    DELIVERY_FEE_DISCOUNT(24, "减配送费活动"),
    GROUP_PURCHASE_DISCOUNT(25, "拼团活动优惠"),
    SINGLE_ITEM_DISCOUNT_POS(29, "单品折扣优惠-POS"),
    WHOLE_ORDER_DISCOUNT(30, "整单折扣"),
    OFFLINE_DISCOUNT(31, "线下优惠"),
    DRAGON_ACTIVITY_DISCOUNT(35, "接龙活动优惠"),
    OTHER_PAYMENT_RECORD(40, "其他支付记录"),
    FLAVOR_CARD_DISCOUNT(50, "风味卡优惠"),;

    /**
     * 代码
     */
    private final int code;
    /**
     * 描述
     */
    private final String description;

    CouponTypeEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 根据代码获取枚举值
     *
     * @param code 代码
     * @return 枚举值
     */
    public static CouponTypeEnum fromCode(int code) {
        // Linear scan over every constant; the first one whose code equals the argument wins.
        for (CouponTypeEnum type : CouponTypeEnum.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        // An unknown code throws instead of returning null, e.g. fromCode(1) or fromCode(15).
        throw new IllegalArgumentException("Invalid code: " + code);
    }
}
