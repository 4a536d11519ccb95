/*
 * Converts an order whose source is "JDWAIMAI" into a target order. The order discount is split
 * over the product lines only. The package-fee and delivery-fee lines are appended after that
 * split, so the package line carries no discount. Two total checks follow. The result is ("",
 * order) on success or an error text with a null order.
 */
package com.calnelor.discount.service;

import com.calnelor.discount.vo.DiscountRule;
import com.calnelor.discount.vo.SourceOrder;
import com.calnelor.discount.vo.TargetOrder;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OrderJdTranserServiceImpl extends AbstractOrderService implements IOrderTranserService {

  private static final Logger log = LoggerFactory.getLogger(OrderJdTranserServiceImpl.class);

  @Override
  public String key() {
    return "JDWAIMAI";
  }

  @Override
  public Tuple2<String, TargetOrder> transer(SourceOrder order, List<DiscountRule> rules) {

    // The rules argument is not used by this converter.
    return convertNotCoupon(order);
  }



  private Tuple2<String, TargetOrder> convertNotCoupon(SourceOrder order) {
    TargetOrder targetOrder = new TargetOrder();
    targetOrder.setId(order.getId());
    targetOrder.setSource(order.getSource());
    targetOrder.setOrderNo(order.getOrderNo());
    targetOrder.setBrand(order.getBrand());
    targetOrder.setAmountWithTax(order.getAmountWithTax());
    targetOrder.setDiscountWithTax(order.getDiscountWithTax());

    // The package fee is added after this call, so its line stays outside the proportional split.
    List<TargetOrder.OrderDetail> targetDetails =
        super.convertWithDiscount(order.getDetailList(), order.getDiscountWithTax());

    // 包装费
    TargetOrder.OrderDetail feeDetail = super.fillPackageGoods(order.getPackageWithTax());
    if (feeDetail != null) {
      targetDetails.add(feeDetail);
    }
    // 配送费
    TargetOrder.OrderDetail deliveryDetail =
        super.fillDeliveryGoods(order.getDeliveryWithTax(), order.getDiscountList());
    if (deliveryDetail != null) {
      targetDetails.add(deliveryDetail);
    }
    // 校验总金额
    if (order.getActualAmount() != null) {
      // When the order states an actual amount, it must equal the sum over every line, fee lines
      // included, of amount minus discount. compareTo ignores scale, so 10.0 matches 10.00.
      BigDecimal totalAmountWithTax =
          targetDetails.stream().map(detail -> detail.getAmountWithTax().subtract(detail.getDiscountWithTax()))
              .reduce(BigDecimal.ZERO, BigDecimal::add);

      if (order.getActualAmount().compareTo(totalAmountWithTax) != 0) {

        return new Tuple2<String, TargetOrder>("明细累计金额不等主信息金额，请检查单据", null);
      }
    }

    // The header amount and discount copied from the source are replaced by these sums over the
    // lines.
    BigDecimal totalAmountWithTax =
        targetDetails.stream().map(detail -> detail.getAmountWithTax()).reduce(BigDecimal.ZERO, BigDecimal::add);

    BigDecimal discountAmountWithTax =
        targetDetails.stream().map(detail -> detail.getDiscountWithTax()).reduce(BigDecimal.ZERO, BigDecimal::add);
    targetOrder.setAmountWithTax(totalAmountWithTax);
    targetOrder.setDiscountWithTax(discountAmountWithTax);
    // 校验总金额
    if (targetOrder.getAmountWithTax().compareTo(targetOrder.getDiscountWithTax()) < 0) {
      return new Tuple2<String, TargetOrder>("折扣金额不能大于含税金额", null);
    }
    targetOrder.setDetailList(targetDetails);
    return new Tuple2<String, TargetOrder>("", targetOrder);
  }

}
