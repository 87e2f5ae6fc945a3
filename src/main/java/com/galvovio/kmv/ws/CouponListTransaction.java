package com.galvovio.kmv.ws;

import java.util.ArrayList;

/**
 * Answer of Coupon.load: the user's coupons, or null with the error texts.
 */
public class CouponListTransaction extends WsTransaction {

	private ArrayList<Coupon> coupons;

	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}

	public void setCoupons(ArrayList<Coupon> coupons) {
		this.coupons = coupons;
	}
}
