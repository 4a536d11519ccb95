/*
 * Converts a source order into a TargetOrder and returns a pair of an error message and the
 * result: an empty message with the order on success, or a message with null on failure. transer
 * first copies each discount's sales source from the matching rule. Orders without discounts then
 * go to convertNotCoupon, which hands the rows and the order discount to the base class's
 * convertWithDiscount. Orders with discounts go to convertWithCoupon, which subtracts head-office
 * coupons from row amounts, then spreads supplier and zero-received coupons over their linked rows
 * by share, then spreads the remaining pooled discount. Both paths append the delivery row, check
 * the totals against the actual amount, and change the source order's own detail list and discount
 * objects.
 */
package com.calnelor.discount.service;

import com.google.common.collect.Lists;
import com.calnelor.discount.enums.CouponTypeEnum;
import com.calnelor.discount.enums.SalesSourceEnum;
import com.calnelor.discount.vo.DiscountRule;
import com.calnelor.discount.vo.SourceOrder;
import com.calnelor.discount.vo.TargetOrder;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring bean; OrderTranserManager picks it out of all IOrderTranserService beans by comparing the
 * value key() returns.
 */
@Service
public class OrderQimaiTranserServiceImpl extends AbstractOrderService implements IOrderTranserService {

    private static final Logger log = LoggerFactory.getLogger(OrderQimaiTranserServiceImpl.class);


    /**
     * Matched by OrderTranserManager.getServiceByKey, so changing this value sends orders with the
     * old key to the "POS" service instead.
     */
    @Override
    public String key() {
        return "QMAIXIAOCHENGXU";
    }

    @Override
    public Tuple2<String, TargetOrder> transer(SourceOrder order, List<DiscountRule> rules) {
        // A null or empty discount list skips rule matching entirely.
        if (CollectionUtils.isEmpty(order.getDiscountList())) {
            return convertNotCoupon(order);
        }
        //根据规则填充券的销售方
        if (CollectionUtils.isNotEmpty(order.getDiscountList()) && CollectionUtils.isNotEmpty(rules)) {
            // Rules are keyed "discountSource-brand", and duplicate keys keep the first rule.
            // Lookup uses the order's brand, so a discount with source A on an order of brand B
            // looks up "A-B". A discount with no matching rule keeps the salesSource it already
            // had.
            Map<String, DiscountRule> ruleMap = rules.stream().collect(Collectors.toMap(v -> v.getDiscountSource() + "-" + v.getBrand(), v -> v, (a, b) -> a));
            order.getDiscountList().forEach(v -> {
                DiscountRule rule = ruleMap.get(v.getDiscountSource() + "-" + order.getBrand());
                if (rule != null) {
                    v.setSalesSource(rule.getSalesSource());
                }
            });
        }
        // Reached whenever discounts exist, even when rules are empty, in which case sales sources
        // stay as given.
        return convertWithCoupon(order);
    }

    /**
     * 不含优惠券
     */
    private Tuple2<String, TargetOrder> convertNotCoupon(SourceOrder order) {
        // Header fields are copied here; the amount and discount are overwritten later from the
        // row sums.
        TargetOrder targetOrder = new TargetOrder();
        targetOrder.setId(order.getId());
        targetOrder.setOrderNo(order.getOrderNo());
        targetOrder.setSource(order.getSource());
        targetOrder.setBrand(order.getBrand());
        targetOrder.setAmountWithTax(order.getAmountWithTax());
        targetOrder.setDiscountWithTax(order.getDiscountWithTax());
        //打包费用
        SourceOrder.OrderDetail feeDetail = super.fillPackageFee(order.getPackageWithTax());
        // The package-fee row is added to the caller's own detail list, so the source order gains
        // that row before conversion.
        if (feeDetail != null) {
            order.getDetailList().add(feeDetail);
        }
        //商品明细
        List<TargetOrder.OrderDetail> targetDetails = super.convertWithDiscount(order.getDetailList(), order.getDiscountWithTax());
        // The delivery row is added after convertWithDiscount runs, so it is not among the rows
        // that call receives.
        TargetOrder.OrderDetail deliveryDetail = super.fillDeliveryGoods(order.getDeliveryWithTax(), order.getDiscountList());
        if (deliveryDetail != null) {
            targetDetails.add(deliveryDetail);
        }
        // When an actual amount is given, the sum of amount minus discount over all rows, delivery
        // included, must equal it. compareTo ignores scale, so 10.0 matches 10.00.
        if (order.getActualAmount() != null) {
            BigDecimal totalAmountWithTax = targetDetails.stream().map(detail -> detail.getAmountWithTax().subtract(detail.getDiscountWithTax())).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (order.getActualAmount().compareTo(totalAmountWithTax) != 0) {
                return new Tuple2<>("明细累计金额不等主信息金额，请检查单据", null);
            }
        }

        targetOrder.setDetailList(targetDetails);
        // Header totals are recomputed from the rows, replacing the values copied at the top.
        BigDecimal totalAmountWithTax = targetDetails.stream().map(detail -> detail.getAmountWithTax()).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal discountAmountWithTax = targetDetails.stream().map(detail -> detail.getDiscountWithTax()).reduce(BigDecimal.ZERO, BigDecimal::add);

        targetOrder.setAmountWithTax(totalAmountWithTax);
        targetOrder.setDiscountWithTax(discountAmountWithTax);
        // A total discount above the total amount rejects the whole order.
        if (targetOrder.getAmountWithTax().compareTo(targetOrder.getDiscountWithTax()) < 0) {
            return new Tuple2<>("折扣金额不能大于含税金额", null);
        }
        return new Tuple2<>("", targetOrder);
    }

    /**
     * 含优惠券
     */
    private Tuple2<String, TargetOrder> convertWithCoupon(SourceOrder order) {
        // The amount copied here is replaced by the row sum at the end.
        TargetOrder targetOrder = new TargetOrder();
        targetOrder.setId(order.getId());
        targetOrder.setSource(order.getSource());
        targetOrder.setOrderNo(order.getOrderNo());
        targetOrder.setBrand(order.getBrand());
        targetOrder.setAmountWithTax(order.getAmountWithTax());

        //券  Map<优惠券ID,优惠券>
        Map<String, SourceOrder.Discount> discountMap = order.getDiscountList().stream().collect(Collectors.toMap(SourceOrder.Discount::getDiscountId, v -> v, (a, b) -> a));
        //关联券的明细  Map<优惠券ID,明细列表>
        Map<String, List<TargetOrder.OrderDetail>> discountDetailMap = new HashMap<>();
        // Holds only the rows whose amount is still non-zero after head-office coupons; both
        // spreading passes below write into these row objects.
        List<TargetOrder.OrderDetail> targetDetails = Lists.newArrayList();
        //打包费用
        SourceOrder.OrderDetail packageDetail = super.fillPackageFee(order.getPackageWithTax());
        // The package-fee row is linked to every gift-card discount sold by head office, so those
        // coupons can come off its amount in the row loop. Like the no-coupon path, the row is
        // appended to the source order's own list.
        if (packageDetail != null) {
            List<SourceOrder.Discount> giftCardDiscountList = order.getDiscountList().stream().filter(v -> StringUtils.equals(v.getDiscountType(), String.valueOf(CouponTypeEnum.GIFT_CARD.getCode()))
            && StringUtils.equals(v.getSalesSource(), SalesSourceEnum.HEAD.getCode())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(giftCardDiscountList)){
                //打包费用明细关联的券ID
                packageDetail.setDiscountIds(giftCardDiscountList.stream().map(v->v.getDiscountId()).collect(Collectors.toList()));
            }
            order.getDetailList().add(packageDetail);
        }

        // When a source row has no index, its position i is used instead. That index later keys
        // targetDetailMap, so rows that share an index collapse to the first one.
        for (int i = 0; i < order.getDetailList().size(); i++) {
            SourceOrder.OrderDetail orderDetail = order.getDetailList().get(i);
            TargetOrder.OrderDetail detail = new TargetOrder.OrderDetail();
            detail.setAmountWithTax(orderDetail.getAmountWithTax());
            detail.setQuantity(orderDetail.getQuantity());
            detail.setUnitPrice(orderDetail.getUnitPrice());

            detail.setItemName(orderDetail.getItemName());
            detail.setItemNo(orderDetail.getItemNo());
            detail.setIndex(orderDetail.getIndex());
            if (StringUtils.isEmpty(orderDetail.getIndex())) {
                detail.setIndex(String.valueOf(i));
            }
            detail.setUnit(orderDetail.getUnit());
            detail.setItemSpec(orderDetail.getItemSpec());
            detail.setItemCode(orderDetail.getItemCode());
            detail.setTaxConvertCode(orderDetail.getTaxConvertCode());
            // Discount starts at zero; coupons with a positive received amount lower the amount
            // itself rather than adding to the discount.
            detail.setDiscountWithTax(BigDecimal.ZERO);
            if (CollectionUtils.isNotEmpty(orderDetail.getDiscountIds())) {
                for (String discountId : orderDetail.getDiscountIds()) {
                    SourceOrder.Discount discount = discountMap.get(discountId);
                    // A discount id on a row with no matching discount fails the whole order.
                    if (discount == null) {
                        return new Tuple2<>(discountId + ":无法匹配到对应的优惠券", null);
                    }
                    // A positive received amount marks a coupon handled here. Head-office coupons
                    // come off the row amount, and supplier coupons are queued for the
                    // proportional pass.
                    if (discount.getReceivedWithTax() != null && discount.getReceivedWithTax().compareTo(BigDecimal.ZERO) > 0) {
                        if (StringUtils.equals(discount.getSalesSource(),SalesSourceEnum.HEAD.getCode())){
                            //销售方总部 含税金额 减去 优惠券金额
                            if (discount.getAmountWithTax().compareTo(detail.getAmountWithTax()) > 0) {
                                discount.setAmountWithTax(discount.getAmountWithTax().subtract(detail.getAmountWithTax()));
                                detail.setAmountWithTax(BigDecimal.ZERO);
                            } else {
                                detail.setAmountWithTax(detail.getAmountWithTax().subtract(discount.getAmountWithTax()));
                                discount.setAmountWithTax(discount.getAmountWithTax().subtract(discount.getAmountWithTax()));
                            }
                            // Unit price is rederived to two places from the reduced amount, so
                            // quantity must be non-zero here because divide rejects zero.
                            detail.setUnitPrice(detail.getAmountWithTax().divide(detail.getQuantity(), 2,RoundingMode.HALF_UP));
                        } else {
                            //销售方 供应商
                            if (discountDetailMap.get(discountId) == null) {
                                discountDetailMap.put(discountId, Lists.newArrayList(detail));
                            } else {
                                discountDetailMap.get(discountId).add(detail);
                            }
                        }
                        // Skips the steps below, which would otherwise set the received amount to
                        // zero and queue the row a second time.
                        continue;
                    }
                    // A coupon with a null or non-positive received amount gets zero here, so the
                    // supplier pass spreads its full amount. Its rows are queued the same way as
                    // supplier rows.
                    discount.setReceivedWithTax(BigDecimal.ZERO);
                    if (discountDetailMap.get(discountId) == null) {
                        discountDetailMap.put(discountId, Lists.newArrayList(detail));
                    } else {
                        discountDetailMap.get(discountId).add(detail);
                    }
                }
            }
            // Rows brought to zero by head-office coupons are dropped, but they may still sit in
            // the queued lists, which the supplier pass filters.
            if (detail.getAmountWithTax().compareTo(BigDecimal.ZERO) != 0) {
                targetDetails.add(detail);
            }
        }

        //目标打平明细 Map<明细行号，明细>
        Map<String, TargetOrder.OrderDetail> targetDetailMap = targetDetails.stream().collect(Collectors.toMap(TargetOrder.OrderDetail::getIndex, v -> v, (a, b) -> a));

        //供应商券折扣处理
        for (Map.Entry<String, List<TargetOrder.OrderDetail>> entry : discountDetailMap.entrySet()) {
            //明细对应的券
            SourceOrder.Discount discount = discountMap.get(entry.getKey());
            // Every key comes from discountMap lookups that already succeeded, so this return only
            // guards the map access.
            if (discount == null) {
                return new Tuple2<>(entry.getKey() + ":无法匹配到对应的优惠券", null);
            }
            // Rows dropped from the output above take no share of the coupon.
            entry.getValue().removeIf(detail -> !targetDetailMap.containsKey(detail.getIndex()));
            // The share base is amount minus discount summed over this coupon's rows that are
            // still in the output.
            BigDecimal sumAmountWithTax = entry.getValue().stream().map(detail ->(detail.getAmountWithTax().subtract(detail.getDiscountWithTax()))).reduce(BigDecimal.ZERO, BigDecimal::add);

            // The amount to spread is the coupon amount minus its received amount. For a
            // zero-received coupon this is the whole coupon amount.
            BigDecimal totalDiscountWithTax = discount.getAmountWithTax().subtract(discount.getReceivedWithTax());
            BigDecimal leftDiscountAmount = totalDiscountWithTax;
            if (totalDiscountWithTax != null && totalDiscountWithTax.compareTo(BigDecimal.ZERO) > 0) {
                //一个券对应多个商品折扣
                for (int i = 0; i < entry.getValue().size(); i++) {
                    // Looks the row up through targetDetailMap, so the discount lands on the row
                    // object that targetDetails holds for that index.
                    TargetOrder.OrderDetail targetDetail = targetDetailMap.get(entry.getValue().get(i).getIndex());

                    targetDetail.setDiscountWithTax(targetDetail.getDiscountWithTax() == null ? BigDecimal.ZERO : targetDetail.getDiscountWithTax());
                    //默认本商品的未折扣金额占总可折扣金额 * 券总折扣金额
                    BigDecimal proportion = sumAmountWithTax.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : targetDetail.getAmountWithTax().subtract(targetDetail.getDiscountWithTax()).divide(sumAmountWithTax, 6,RoundingMode.HALF_UP);
                    // The share is rounded to six places and the row discount to two. Example:
                    // rows of 60 and 40 with a coupon of 10 give the first row 0.600000 and 6.00.
                    // The last row takes the remaining 4.00 rather than its own computed share, so
                    // the shares add up exactly to the coupon.
                    BigDecimal detailDiscountWithTax = proportion.multiply(totalDiscountWithTax).setScale(2, RoundingMode.HALF_UP);
                    if (i == entry.getValue().size() - 1) {
                        targetDetail.setDiscountWithTax(targetDetail.getDiscountWithTax().add(leftDiscountAmount));
                        // The last row takes the whole remainder, so nothing is left on the coupon.
                        detailDiscountWithTax = leftDiscountAmount;
                    } else {
                        targetDetail.setDiscountWithTax(targetDetail.getDiscountWithTax().add(detailDiscountWithTax));
                    }
                    // The coupon's amount is overwritten with what is left, which ends at zero
                    // after the last row. As a result, a zero-received coupon adds nothing to the
                    // pooled pass.
                    leftDiscountAmount = leftDiscountAmount.subtract(detailDiscountWithTax);
                    //更新优惠券未折扣金额
                    discount.setAmountWithTax(leftDiscountAmount);

                    // The unit price is rederived to six places only when price times quantity,
                    // rounded to cents, differs from the amount. Discounts never change the amount
                    // itself.
                    if (targetDetail.getQuantity().compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal amountWithTaxTemp = targetDetail.getUnitPrice().multiply(targetDetail.getQuantity()).setScale(2, RoundingMode.HALF_UP);
                        if (amountWithTaxTemp.compareTo(targetDetail.getAmountWithTax()) != 0) {
                            targetDetail.setUnitPrice(targetDetail.getAmountWithTax().divide(targetDetail.getQuantity(), 6,RoundingMode.HALF_UP));
                        }
                    }
                    // A row whose accumulated discount exceeds its amount fails the order.
                    if (targetDetail.getAmountWithTax().compareTo(targetDetail.getDiscountWithTax()) < 0) {
                        return new Tuple2<>("明细折扣不能大于金额", null);
                    }
                }
            }
        }
        //计算剩余所有券总金额的折扣
        BigDecimal sumAmountWithTax = targetDetails.stream().filter(i -> !StringUtils.equals(i.getIndex(), "dbf")).map(detail -> (detail.getAmountWithTax().subtract(detail.getDiscountWithTax()))).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The pooled pass covers each discount whose received amount is null or zero, except both
        // delivery-fee coupon types. Rows indexed "dbf" are left out of the share base.
        BigDecimal totalDiscountWithTax = order.getDiscountList().stream().filter(v ->
                (v.getReceivedWithTax() == null || v.getReceivedWithTax().compareTo(BigDecimal.ZERO) == 0) && !Lists.newArrayList(String.valueOf(CouponTypeEnum.DELIVERY_FEE_DISCOUNT.getCode()), String.valueOf(CouponTypeEnum.PAID_MEMBERSHIP_DELIVERY_DISCOUNT.getCode())).contains(v.getDiscountType())).map(SourceOrder.Discount::getAmountWithTax).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal leftDiscountAmount = totalDiscountWithTax;
        if (totalDiscountWithTax != null && totalDiscountWithTax.compareTo(BigDecimal.ZERO) > 0) {
            // 不含打包费用（dbf）明细折扣
            Map<Boolean, List<TargetOrder.OrderDetail>> feeAndItemMap = targetDetails.stream().collect(Collectors.partitioningBy(v -> StringUtils.equals(v.getIndex(), "dbf")));

            // Runs once for each row not indexed "dbf" and reads targetDetails by position. The
            // row at the final position takes whatever is left, as in the supplier pass.
            for (int i = 0; i < feeAndItemMap.get(false).size(); i++) {
                TargetOrder.OrderDetail targetDetail = targetDetails.get(i);

                targetDetail.setDiscountWithTax(targetDetail.getDiscountWithTax() == null ? BigDecimal.ZERO : targetDetail.getDiscountWithTax());
                // Shares use each row's amount net of discounts already applied, so rows
                // discounted by supplier coupons get a smaller part of the pool.
                BigDecimal proportion = sumAmountWithTax.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : targetDetail.getAmountWithTax().subtract(targetDetail.getDiscountWithTax()).divide(sumAmountWithTax, 6,RoundingMode.HALF_UP);
                BigDecimal detailDiscountWithTax = proportion.multiply(totalDiscountWithTax).setScale(2, RoundingMode.HALF_UP);
                if (i == feeAndItemMap.get(false).size() - 1) {
                    targetDetail.setDiscountWithTax(targetDetail.getDiscountWithTax().add(leftDiscountAmount));
                } else {
                    targetDetail.setDiscountWithTax(targetDetail.getDiscountWithTax().add(detailDiscountWithTax));
                }
                leftDiscountAmount = leftDiscountAmount.subtract(detailDiscountWithTax);

                if (targetDetail.getQuantity().compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal amountWithTaxTemp = targetDetail.getUnitPrice().multiply(targetDetail.getQuantity()).setScale(2,  RoundingMode.HALF_UP);
                    if (amountWithTaxTemp.compareTo(targetDetail.getAmountWithTax()) != 0) {
                        targetDetail.setUnitPrice(targetDetail.getAmountWithTax().divide(targetDetail.getQuantity(), 6,RoundingMode.HALF_UP));
                    }
                }
                if (targetDetail.getAmountWithTax().compareTo(targetDetail.getDiscountWithTax()) < 0) {
                    return new Tuple2<>("明细折扣不能大于金额", null);
                }
            }
        }
        //配送商品明细合并
        TargetOrder.OrderDetail deliveryDetail = super.fillDeliveryGoods(order.getDeliveryWithTax(), order.getDiscountList());
        // The delivery row is added after both passes, so it takes no share of either.
        if (deliveryDetail != null) {
            targetDetails.add(deliveryDetail);
        }

        // This is the same exact check against the actual amount as in the no-coupon path, with
        // the delivery row included.
        if (order.getActualAmount() != null) {
            BigDecimal totalAmountWithTax = targetDetails.stream().map(detail -> detail.getAmountWithTax().subtract(detail.getDiscountWithTax())).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (order.getActualAmount().compareTo(totalAmountWithTax) != 0) {
                return new Tuple2<>("明细累计金额不等主信息金额，请检查单据", null);
            }
        }

        // Header totals come from the final rows and replace the amount copied at the start.
        BigDecimal totalAmountWithTax = targetDetails.stream().map(detail -> detail.getAmountWithTax()).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal discountAmountWithTax = targetDetails.stream().map(detail -> detail.getDiscountWithTax()).reduce(BigDecimal.ZERO, BigDecimal::add);

        targetOrder.setAmountWithTax(totalAmountWithTax);
        targetOrder.setDiscountWithTax(discountAmountWithTax);
        targetOrder.setDetailList(targetDetails);
        return new Tuple2<>("", targetOrder);
    }
}
