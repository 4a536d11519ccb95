/*
 * Helpers shared by the per-source order converters, which build target order lines from source
 * lines. convertWithDiscount copies each source line and splits one order-level discount across
 * the lines in proportion to their amounts. The other helpers each build one synthetic fee line of
 * quantity 1 and return null when the fee is null or zero. The delivery-fee line also takes its
 * discount from matching delivery discounts, capped at the fee. The converters call
 * convertWithDiscount first and then append the fee lines, or in the POS case add the package line
 * to the source list before the split.
 */
package com.calnelor.discount.service;

import com.google.common.collect.Lists;
import com.calnelor.discount.enums.CouponTypeEnum;
import com.calnelor.discount.vo.SourceOrder;
import com.calnelor.discount.vo.TargetOrder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class AbstractOrderService {

    /**
     * 计算带折扣的订单明细价格
     * 
     * @param orderDetails 源订单明细列表
     * @param discountWithTax 折扣金额（含税）
     * @return 转换后的目标订单明细列表
     */
    List<TargetOrder.OrderDetail> convertWithDiscount(List<SourceOrder.OrderDetail> orderDetails,
            BigDecimal discountWithTax) {
        // An empty detail list skips the loop and returns an empty list.
        List<TargetOrder.OrderDetail> targetDetails = new ArrayList<>();

        // If the amounts add up to zero and the discount is positive, the divide below throws
        // ArithmeticException.
        BigDecimal sumAmountWithTax =
                orderDetails.stream().map(SourceOrder.OrderDetail::getAmountWithTax).reduce(BigDecimal.ZERO, BigDecimal::add);

        // 剩余折扣金额
        BigDecimal leftDiscountAmount = discountWithTax;

        // 遍历每个订单明细商品
        for (int i = 0; i < orderDetails.size(); i++) {
            // A line's amount is not reduced by its share; the share goes into discountWithTax,
            // and the amount minus the discount is the payable part.
            SourceOrder.OrderDetail orderDetail = orderDetails.get(i);
            TargetOrder.OrderDetail detail = new TargetOrder.OrderDetail();
            detail.setAmountWithTax(orderDetail.getAmountWithTax());
            detail.setQuantity(orderDetail.getQuantity());
            detail.setUnitPrice(orderDetail.getUnitPrice());
            detail.setItemName(orderDetail.getItemName());
            detail.setItemNo(orderDetail.getItemNo());
            // The index is reset to the line's position as a string, so any index already on the
            // source line is dropped.
            detail.setIndex(String.valueOf(i));
            detail.setUnit(orderDetail.getUnit());
            detail.setItemSpec(orderDetail.getItemSpec());
            detail.setTaxConvertCode(orderDetail.getTaxConvertCode());
            detail.setItemCode(orderDetail.getItemCode());
            detail.setDiscountWithTax(BigDecimal.ZERO);

            // With a null, zero or negative discount, every line keeps the zero discount set
            // above.
            if (discountWithTax != null && discountWithTax.compareTo(BigDecimal.ZERO) > 0) {

                // 计算商品金额占比
                BigDecimal proportion = orderDetail.getAmountWithTax().divide(sumAmountWithTax, 6, RoundingMode.HALF_UP);
                // Each line's share is its ratio (6 places) times the discount, rounded to cents.
                // Example: three lines of 1.00 and a discount of 1.00 give a ratio of 0.333333, so
                // 0.33 each.
                BigDecimal detailDiscountWithTax = proportion.multiply(discountWithTax).setScale(2, RoundingMode.HALF_UP);
                // 如果是最后一个商品，使用剩余折扣金额
                if (i == orderDetails.size() - 1) {
                    // The last line takes the remainder instead of its own rounded share, so the
                    // shares add up to the discount exactly. In the example the remainder is 1.00
                    // − 0.33 − 0.33 = 0.34.
                    detail.setDiscountWithTax(leftDiscountAmount);
                } else {
                    detail.setDiscountWithTax(detailDiscountWithTax);
                }
                // 更新剩余折扣金额
                leftDiscountAmount = leftDiscountAmount.subtract(detailDiscountWithTax);
            }

            // Zero-quantity lines keep their unit price, which avoids dividing by zero.
            if (detail.getQuantity().compareTo(BigDecimal.ZERO) != 0) {
                // The unit price is only recomputed when price × quantity, rounded to cents,
                // misses the amount. Example: 3.333 × 3 = 9.999 → 10.00 matches an amount of 10.00
                // and is kept, but against 9.99 the price becomes 3.330000.
                BigDecimal amountWithTaxTemp = detail.getUnitPrice().multiply(detail.getQuantity()).setScale(2, RoundingMode.HALF_UP);
                if(amountWithTaxTemp.compareTo(detail.getAmountWithTax()) != 0){
                    // 如果单价*数量不等于含税金额，重新计算单价
                    detail.setUnitPrice(detail.getAmountWithTax().divide(detail.getQuantity(), 6, RoundingMode.HALF_UP));
                }
            }
            // Lines come out in source order, so the last one (the one that takes the remainder)
            // is the last source line.
            targetDetails.add(detail);
        }
        return targetDetails;
    }

    /**
     * 填充包装费用明细
     * 
     * @param packageWithTax 包装费（含税）
     * @return 包装费用明细对象，如果包装费为0则返回null
     */
    public SourceOrder.OrderDetail fillPackageFee(BigDecimal packageWithTax) {
        // Negative fees still produce a line; only null and zero are skipped.
        if (null != packageWithTax && packageWithTax.compareTo(BigDecimal.ZERO) != 0) {
            // A source-type line so it can pass through convertWithDiscount. There its "dbf" index
            // is replaced by its position, and it receives a share of the discount.
            SourceOrder.OrderDetail orderDetail = new SourceOrder.OrderDetail();
            orderDetail.setIndex("dbf");
            orderDetail.setItemName("包装费");
            orderDetail.setItemCode("PYT-CHANNEL-PACK");
            // 设置默认数量为1
            orderDetail.setQuantity(BigDecimal.ONE);
            // 设置包装费金额
            orderDetail.setAmountWithTax(packageWithTax);
            orderDetail.setUnitPrice(packageWithTax);
            orderDetail.setDiscountWithTax(BigDecimal.ZERO);
            return orderDetail;
        }
        return null;
    }


    /**
      * 填充包装费用明细
      *
      * @param packageWithTax 包装费（含税）
      * @return 包装费用明细对象，如果包装费为0则返回null
      */
    public TargetOrder.OrderDetail fillPackageGoods(BigDecimal packageWithTax) {
        if (null != packageWithTax && packageWithTax.compareTo(BigDecimal.ZERO) != 0) {
            // A target-type line with the same fields as fillPackageFee, appended after the
            // discount split, so its discount stays zero.
            TargetOrder.OrderDetail orderDetail = new TargetOrder.OrderDetail();
            orderDetail.setIndex("dbf");
            orderDetail.setItemName("包装费");
            orderDetail.setItemCode("PYT-CHANNEL-PACK");
            // 设置默认数量为1
            orderDetail.setQuantity(BigDecimal.ONE);
            // 设置包装费金额
            orderDetail.setAmountWithTax(packageWithTax);
            orderDetail.setUnitPrice(packageWithTax);
            orderDetail.setDiscountWithTax(BigDecimal.ZERO);
            return orderDetail;
        }
        return null;
    }


    /**
     * 填充配送费商品信息
     * 
     * @param deliveryWithTax 配送费（含税）
     * @param discountList 折扣列表
     * @return 配送费商品对象，如果配送费为0则返回null
     */
    public TargetOrder.OrderDetail fillDeliveryGoods(BigDecimal deliveryWithTax,
            List<SourceOrder.Discount> discountList) {
        // "psf" and "dbf" are fixed indexes, set apart from the numeric positions that
        // convertWithDiscount gives product lines.
        if (null != deliveryWithTax && deliveryWithTax.compareTo(BigDecimal.ZERO) != 0) {
            TargetOrder.OrderDetail orderDetail = new TargetOrder.OrderDetail();
            orderDetail.setIndex("psf");
            orderDetail.setItemName("配送费");
            orderDetail.setItemCode("PYT-CHANNEL-DELIVERY");
            // 设置默认数量为1
            orderDetail.setQuantity(BigDecimal.ONE);
            // 设置配送费金额
            orderDetail.setAmountWithTax(deliveryWithTax);
            orderDetail.setUnitPrice(deliveryWithTax);
            // If the discount list is null or empty, the delivery line keeps this zero discount.
            orderDetail.setDiscountWithTax(BigDecimal.ZERO);
            // 如果不为空
            if (CollectionUtils.isNotEmpty(discountList)) {
                // 过滤出类型为24(减配送费活动)和22(付费会员卡配送费折扣)的折扣金额
                BigDecimal discountAmount = discountList.stream()
                    .filter(v -> Lists.newArrayList(
                        String.valueOf(CouponTypeEnum.DELIVERY_FEE_DISCOUNT.getCode()),
                        String.valueOf(CouponTypeEnum.PAID_MEMBERSHIP_DELIVERY_DISCOUNT.getCode())
                    ).contains(v.getDiscountType()))
                    .map(SourceOrder.Discount::getAmountWithTax)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                // 如果配送费小于等于折扣金额，则使用配送费作为折扣金额
                if (deliveryWithTax.compareTo(discountAmount) <= 0) {
                    // The discount is capped at the fee. Example: a fee of 5.00 with discounts of
                    // 3.00 and 4.00 gives 5.00, while a single 3.00 gives 3.00.
                    orderDetail.setDiscountWithTax(deliveryWithTax);
                } else {
                    orderDetail.setDiscountWithTax(discountAmount);
                }
            }

            return orderDetail;
        }
        return null;
    }
}
