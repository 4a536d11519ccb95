package com.calnelor.discount.vo;

import java.util.List;

import lombok.Data;

/**
 * Description: 折扣行明细还原 输入模型
 */
@Data
public class OrderRequest {

	/**
	 * 订单
	 */
	private SourceOrder order;

	/**
	 * 折扣行下行规则
	 */
	private List<DiscountRule> ruleList;
}
