package com.calnelor.discount;

import com.alibaba.fastjson.JSON;
import com.calnelor.discount.service.OrderDiscountService;
import com.calnelor.discount.vo.OrderRequest;
import com.calnelor.discount.vo.TargetOrder;

import io.vavr.Tuple2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Opens the Spring context, converts the OrderRequest JSON file named by the first argument and
 * prints the message, or the target order as one line of JSON.
 */
@Configuration
@ComponentScan
public class DiscountApplication {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DiscountApplication.class)) {
            OrderRequest request = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), OrderRequest.class);
            Tuple2<String, TargetOrder> result = context.getBean(OrderDiscountService.class).transer(request.getOrder(), request.getRuleList());
            System.out.println(StringUtils.isNotEmpty(result._1) ? result._1 : JSON.toJSONString(result._2));
        }
    }
}
