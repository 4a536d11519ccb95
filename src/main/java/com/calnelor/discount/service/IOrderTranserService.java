/*
 * A converter for one order source: key() names the source it handles, and transer returns a
 * message paired with the converted order.
 */
package com.calnelor.discount.service;

import com.calnelor.discount.vo.DiscountRule;
import com.calnelor.discount.vo.SourceOrder;
import com.calnelor.discount.vo.TargetOrder;

import io.vavr.Tuple2;

import java.util.List;

public interface IOrderTranserService {

  String key();

  Tuple2<String, TargetOrder> transer(SourceOrder orderInfo, List<DiscountRule> rules);

}
