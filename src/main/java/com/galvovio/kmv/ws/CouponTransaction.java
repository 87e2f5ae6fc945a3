package com.galvovio.kmv.ws;

/**
 * Answer of Coupon.createForProduct and Coupon.createForSale. The errors are null after a network
 * failure.
 */
public class CouponTransaction extends WsTransaction {
}
