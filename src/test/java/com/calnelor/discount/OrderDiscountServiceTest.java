/*
 * Converts order JSON from inline text blocks and from example/order.json through
 * OrderDiscountService, and compares each result with a compact string of line and header amounts.
 * The service comes from one Spring context that is opened before all tests and closed after them.
 * The tests cover the POS, JD, Qimai and Meituan sources, coupon errors and routing checks.
 */
package com.calnelor.discount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.calnelor.discount.enums.CouponTypeEnum;
import com.calnelor.discount.service.OrderDiscountService;
import com.calnelor.discount.vo.OrderRequest;
import com.calnelor.discount.vo.TargetOrder;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs each job through OrderDiscountService as the start's Spring context joins it.
 */
class OrderDiscountServiceTest {

    /**
     * All tests share this context, so a test that closed it early would break every test that
     * runs after it.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void open() {
        context = new AnnotationConfigApplicationContext(DiscountApplication.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    /**
     * Parses the request JSON the same way DiscountApplication.main does, so these tests drive the
     * same path the command line uses.
     */
    private static Tuple2<String, TargetOrder> transer(String json) {
        OrderRequest request = JSON.parseObject(json, OrderRequest.class);
        return context.getBean(OrderDiscountService.class).transer(request.getOrder(), request.getRuleList());
    }

    /** The lines as "index:amount-discount@unitPrice", then "| amount-discount" of the header. */
    private static String lines(Tuple2<String, TargetOrder> result) {
        // An empty message means success, so every test that calls lines also asserts that the
        // conversion did not fail.
        assertEquals("", result._1);
        TargetOrder order = result._2;
        return order.getDetailList().stream()
                .map(d -> d.getIndex() + ":" + plain(d.getAmountWithTax()) + "-" + plain(d.getDiscountWithTax()) + "@" + plain(d.getUnitPrice()))
                .collect(Collectors.joining(" ")) + " | " + plain(order.getAmountWithTax()) + "-" + plain(order.getDiscountWithTax());
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros on its own turns 10 into 1E+1, and toPlainString prints it as 10
        // again, so 10, 10.0 and 10.00 all match "10".
        return value.stripTrailingZeros().toPlainString();
    }

    /** A two-line order of the given source: lines 10 (3 x 3.33) and 20, package fee 2, delivery 5. */
    private static String order(String source, String discount, String actual, String coupons) {
        // The discount and actual amount go into the JSON unquoted, so "null" becomes a JSON null,
        // and coupons go inside the array brackets, so "" gives an empty discountList.
        return """
                {"order":{"id":"1","brand":"CAL","source":"%s","discountWithTax":%s,"actualAmount":%s,"packageWithTax":2,"deliveryWithTax":5,
                 "detailList":[{"index":"a","amountWithTax":10,"quantity":3,"unitPrice":3.33},{"index":"b","amountWithTax":20,"quantity":2,"unitPrice":10}],
                 "discountList":[%s]}}""".formatted(source, discount, actual, coupons);
    }

    @Test
    void posExampleSpreadsDiscountOverLinesAndPackageFee() throws Exception {
        Tuple2<String, TargetOrder> result = transer(Files.readString(Path.of("example/order.json")));
        // The header is 37-7, and the line discounts add up to the same 7: 1.25 + 2.5 + 0.25 + 3.
        assertEquals("0:10-1.25@3.333333 1:20-2.5@10 2:2-0.25@2 psf:5-3@5 | 37-7", lines(result));
        assertEquals("CAL", result._2.getBrand());
    }

    @Test
    void posDeliveryCapAndErrors() {
        String coupons = "{\"discountId\":\"D1\",\"discountType\":\"22\",\"amountWithTax\":4},{\"discountId\":\"D2\",\"discountType\":\"24\",\"amountWithTax\":2}";
        assertEquals("0:10-1.25@3.333333 1:20-2.5@10 2:2-0.25@2 psf:5-5@5 | 37-9", lines(transer(order("POS", "4", "28", coupons))));
        // When actual is off by 0.01 from 37 - 9, the conversion returns this message instead of
        // an order.
        assertEquals("明细累计金额不等主信息金额，请检查单据", transer(order("POS", "4", "28.01", coupons))._1);
        // A discount of 40 is more than the 37 the order contains.
        assertEquals("折扣金额不能大于含税金额", transer(order("POS", "40", "null", ""))._1);
    }

    @Test
    void jdAddsPackageFeeWithoutDiscount() {
        // Discount 4 is spread over the two goods lines only: 10/30 x 4 = 1.33 and 20/30 x 4 =
        // 2.67. The package fee becomes a dbf line with no discount.
        assertEquals("0:10-1.33@3.333333 1:20-2.67@10 dbf:2-0@2 psf:5-0@5 | 37-4", lines(transer(order("JDWAIMAI", "4", "33", ""))));
    }

    @Test
    void qimaiWithoutCouponsIsConvertedAsPos() {
        Tuple2<String, TargetOrder> result = transer(order("QMAIXIAOCHENGXU", "4", "33", ""));
        // Without coupons the result is the same as POS, except that delivery keeps a discount of
        // 0.
        assertEquals("0:10-1.25@3.333333 1:20-2.5@10 2:2-0.25@2 psf:5-0@5 | 37-4", lines(result));
        assertEquals("CAL", result._2.getBrand());
    }

    @Test
    void qimaiWithCouponsDeductsAndSplits() {
        // H1/H2 become head-office by rule; G1 has no rule and keeps its own HEAD; S1 is a
        // supplier's (6 less 2 received); U1 is linked to no line; D1 is a delivery coupon.
        String json = """
                {"order":{"id":"2","brand":"CAL","source":"QMAIXIAOCHENGXU","actualAmount":41,"packageWithTax":4,"deliveryWithTax":5,
                 "detailList":[{"index":"1","amountWithTax":30,"quantity":1,"unitPrice":30,"discountIds":["H1"]},
                  {"index":"2","amountWithTax":10,"quantity":1,"unitPrice":10,"discountIds":["H2"]},
                  {"index":"3","amountWithTax":20,"quantity":2,"unitPrice":10,"discountIds":["S1"]}],
                 "discountList":[{"discountId":"H1","discountType":"2","discountSource":"HQ","amountWithTax":5,"receivedWithTax":5},
                  {"discountId":"H2","discountType":"2","discountSource":"HQ","amountWithTax":10,"receivedWithTax":10},
                  {"discountId":"S1","discountType":"2","discountSource":"SUP","amountWithTax":6,"receivedWithTax":2,"salesSource":"HEAD"},
                  {"discountId":"G1","discountType":"6","discountSource":"CARD","amountWithTax":1,"receivedWithTax":1,"salesSource":"HEAD"},
                  {"discountId":"U1","discountType":"3","amountWithTax":3},
                  {"discountId":"D1","discountType":"22","amountWithTax":6}]},
                 "ruleList":[{"discountSource":"HQ","brand":"CAL","salesSource":"HEAD"},{"discountSource":"SUP","brand":"CAL","salesSource":"SUPPLIER"}]}""";
        assertEquals("1:25-1.83@25 3:20-5.17@10 dbf:3-0@3 psf:5-5@5 | 53-12", lines(transer(json)));
    }

    @Test
    void qimaiLinkedCouponWithoutReceivedLeavesNoRemainder() {
        String json = """
                {"order":{"source":"QMAIXIAOCHENGXU","actualAmount":2,"detailList":[
                  {"index":"1","amountWithTax":1,"quantity":1,"unitPrice":1,"discountIds":["C1"]},
                  {"index":"2","amountWithTax":1,"quantity":1,"unitPrice":1,"discountIds":["C1"]},
                  {"index":"3","amountWithTax":1,"quantity":1,"unitPrice":1,"discountIds":["C1"]}],
                 "discountList":[{"discountId":"C1","discountType":"2","amountWithTax":1}]}}""";
        // A third of 1 is rounded to 0.33 for the first two lines, and the last line takes the
        // 0.34 left over so that the split adds back to 1.
        assertEquals("1:1-0.33@1 2:1-0.33@1 3:1-0.34@1 | 3-1", lines(transer(json)));
        // Line 1 is brought to zero by the head-office H1 and dropped, so S1 (3 less 1) goes to line 2.
        String dropped = """
                {"order":{"source":"QMAIXIAOCHENGXU","actualAmount":8,"detailList":[
                  {"index":"1","amountWithTax":5,"quantity":1,"unitPrice":5,"discountIds":["H1","S1"]},
                  {"index":"2","amountWithTax":10,"quantity":2,"unitPrice":5,"discountIds":["S1"]}],
                 "discountList":[{"discountId":"H1","discountType":"2","amountWithTax":5,"receivedWithTax":5,"salesSource":"HEAD"},
                  {"discountId":"S1","discountType":"2","amountWithTax":3,"receivedWithTax":1}]}}""";
        assertEquals("2:10-2@5 | 10-2", lines(transer(dropped)));
    }

    @Test
    void qimaiCouponErrors() {
        String line = "{\"order\":{\"source\":\"QMAIXIAOCHENGXU\",\"detailList\":[{\"amountWithTax\":10,\"quantity\":1,\"unitPrice\":10,\"discountIds\":[\"%s\"]}],"
                + "\"discountList\":[{\"discountId\":\"C1\",\"discountType\":\"2\",\"amountWithTax\":15,\"receivedWithTax\":1}]}}";
        // The error message starts with the discount id that is not in discountList.
        assertEquals("X9:无法匹配到对应的优惠券", transer(line.formatted("X9"))._1);
        assertEquals("明细折扣不能大于金额", transer(line.formatted("C1"))._1);
    }

    @Test
    void routing() {
        // A request with no order is rejected before its source is looked at.
        assertEquals("订单数据不能为空", transer("{}")._1);
        Tuple2<String, TargetOrder> empty = transer(order("", "4", "33", ""));
        assertEquals("订单来源不能为空", empty._1);
        // No target order is returned once a message is set.
        assertNull(empty._2);
        // A source with no handling of its own in these tests gives the same result as the POS
        // case.
        assertEquals("0:10-1.25@3.333333 1:20-2.5@10 2:2-0.25@2 psf:5-0@5 | 37-4", lines(transer(order("MEITUAN", "4", "33", ""))));
    }

    @Test
    void couponTypeFromCode() {
        // The code is looked up as a number, so 24 maps to the delivery fee type.
        assertEquals(CouponTypeEnum.DELIVERY_FEE_DISCOUNT, CouponTypeEnum.fromCode(24));
        // Code 1 matches no constant, so the lookup throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> CouponTypeEnum.fromCode(1));
    }
}
