/*
 * Holds the converted order with its header totals and detail lines, each carrying amount,
 * discount, quantity and unit price; Lombok @Data generates the accessors that the test reads.
 */
package com.calnelor.discount.vo;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Description: 折扣行明细还原 输出模型
 */
@Data
public class TargetOrder {

	private String id;
	private String orderNo;
	private String brand;
	private String source;
	/* 金额信息 */
	private BigDecimal amountWithTax;
	private BigDecimal discountWithTax;

	/* 明细行 */
	private List<OrderDetail> detailList;

	@Data
	public static class OrderDetail {
		/**
		 * Line key, which the test sees both as a number and as a label such as psf or dbf.
		 */
		private String index;
		private String itemNo;
		private String itemCode;
		private String itemName;
		private BigDecimal amountWithTax;/* 含税金额 */
		private BigDecimal discountWithTax;/* 折扣含税金额 */
		private BigDecimal quantity;/* 数量 */
		private BigDecimal unitPrice;/* 单价 */
		private String unit;
		private String itemSpec;
		private String taxConvertCode;
	}
}
