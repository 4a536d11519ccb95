/*
 * Mutable order model holding header amounts, detail lines and discount lines, with
 * Lombok-generated getters, setters, equals and hashCode. Detail lines point to discounts by id
 * strings, not object links, so finding a line's discounts means looking each id up in the
 * discount list.
 */
package com.calnelor.discount.vo;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Description: 折扣行明细还原 订单模型
 */
@Data
public class SourceOrder {

	private String id;
	private String orderNo;
	private String orderType;
	private String brand;
	private String source;
	/* 金额信息 */
	private BigDecimal amountWithTax;
	private BigDecimal actualAmount;
	private BigDecimal discountWithTax;

	private BigDecimal packageWithTax;//包干金额

	//运费
	private BigDecimal deliveryWithTax;

	/* 明细行 */
	private List<OrderDetail> detailList;
	private List<Discount> discountList;


	@Data
	public static class Discount {
		private String discountId;
		private String discountType;

		private String discountSource;		//对应 DiscountRule 的 discountSource
		private BigDecimal amountWithTax;	//含税金额
		private BigDecimal receivedWithTax;

		private String salesSource;	//对应 DiscountRule 的 salesSource
	}

	/**
	 * Static nested, so instances exist without an enclosing SourceOrder.
	 */
	@Data
	public static class OrderDetail {
		private String index;
		private String itemNo;
		private String itemCode;
		private String itemName;
		private BigDecimal amountWithTax;/* 含税金额 */
		private BigDecimal discountWithTax;/* 折扣含税金额 */
		private BigDecimal quantity;/* 数量 */
		private BigDecimal unitPrice;/* 原始单价 */
		private List<String> discountIds;/* 关联 Discount 的 discountId */
		private String unit;
		private String itemSpec;
		private String taxConvertCode;
	}
}
