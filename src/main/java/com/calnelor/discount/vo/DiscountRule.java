/*
 * Holds a brand, discount source and sales source; Lombok generates accessors.
 */
package com.calnelor.discount.vo;

import lombok.Data;

/**
 * Description: 折扣行明细还原规则
 */
@Data
public class DiscountRule {
	private String brand;
	private String discountSource;
	private String salesSource;
}
