/*
 * Picks the converter whose key() equals the given key from all IOrderTranserService beans, and
 * falls back to the one keyed "POS".
 */
package com.calnelor.discount.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrderTranserManager {

    @Autowired
    private List<IOrderTranserService> orderTranserServices;

    public IOrderTranserService getServiceByKey(String key) {
        return orderTranserServices.stream().filter(service -> key.equals(service.key())).findFirst().orElseGet(() -> getServiceByKey("POS"));
    }


}
