/*
 * Entry point for converting an order. It rejects a missing order or source, logs the order as
 * JSON, and hands it to the converter that orderTranserManager returns for the source. The first
 * tuple element carries an error text, with a null order, when a check fails.
 */
package com.calnelor.discount.service;

import com.alibaba.fastjson.JSON;
import com.calnelor.discount.vo.DiscountRule;
import com.calnelor.discount.vo.SourceOrder;
import com.calnelor.discount.vo.TargetOrder;

import io.vavr.Tuple2;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderDiscountService {

  private static final Logger log = LoggerFactory.getLogger(OrderDiscountService.class);

  @Autowired
  private OrderTranserManager orderTranserManager;

  public Tuple2<String, TargetOrder> transer(SourceOrder order, List<DiscountRule> rules) {
    if (order == null) {
      return new Tuple2<String, TargetOrder>("订单数据不能为空", null);
    }
    // StringUtils.isEmpty treats both null and "" as empty; a source made only of spaces passes
    // this check.
    if (StringUtils.isEmpty(order.getSource())) {
      return new Tuple2<String, TargetOrder>("订单来源不能为空", null);
    }
    log.info("orderInfo:{}", JSON.toJSONString(order));
    IOrderTranserService orderTranserService = orderTranserManager.getServiceByKey(order.getSource());
    // The rules go through unchanged; the JD and POS converters ignore them.
    return orderTranserService.transer(order, rules);
  }
}
