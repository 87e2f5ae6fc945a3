/*
 * Builds the form parameters for a coupon request, sends them through WebService and wraps the
 * outcome in a transaction object. load builds the user's coupon list from the JSON answer.
 * createForProduct and createForSale each add their own fields and then share create, which
 * appends the password and reads the answer's messages. load does not fill the static list; only
 * setCoupons does.
 */
package com.galvovio.kmv.ws;

import android.content.Context;

import com.galvovio.kmv.utils.Util.PromoType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A coupon: one asked for (a partner's product bought with km, or an entry in a promotion) or one
 * the user holds. The static list holds the user's coupons last loaded.
 */
public class Coupon implements Cloneable {

	private String partner;
	private String productId;
	private User user;
	/**
	 * The promotion kind. createForSale compares it with PromoType.LUBRIFICANTES to choose between
	 * sending the code and sending the quantity.
	 */
	private int type;
	private String code;
	private int quantity;
	private String description;
	private Date createdAt;

	/**
	 * Shared by every screen in the process. It stays null until setCoupons is called.
	 */
	private static ArrayList<Coupon> coupons;

	/**
	 * Buys quantity of the partner's product with the user's km. partner holds the partner's id.
	 */
	public CouponTransaction createForProduct(Context ctx) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("partner", partner));
		params.add(new BasicNameValuePair("product_id", productId));
		params.add(new BasicNameValuePair("quantity", String.valueOf(quantity)));
		// Neither type nor code is sent for a product. The password is appended later in create.
		return create(ctx, "/users/coupons", params);
	}

	/**
	 * Enters the promotion productId: type 2 sends the code, the other types the quantity.
	 */
	public CouponTransaction createForSale(Context ctx) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("promotion_id", productId));
		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		// Example: when type equals PromoType.LUBRIFICANTES, the request sends promotion_id, type
		// and code, and leaves quantity out. Any other type sends quantity instead, even when
		// quantity is still 0.
		if (type == PromoType.LUBRIFICANTES)
			params.add(new BasicNameValuePair("code", code));
		else
			params.add(new BasicNameValuePair("quantity", String.valueOf(quantity)));
		return create(ctx, "/promotions/coupons", params);
	}

	private CouponTransaction create(Context ctx, String path, ArrayList<NameValuePair> params) {
		// With no user, or a user with no password, the field is sent as an empty string rather
		// than left out.
		String password = user != null ? user.getPassword() : null;
		params.add(new BasicNameValuePair("password", password == null ? "" : password));

		CouponTransaction transaction = new CouponTransaction();
		// Passing the context lets WebService add the stored token and the app version to the
		// query.
		WebService answer = WebService.call(ctx, "POST", path, params);
		try {
			if (answer.isOk()) {
				// Success needs status 200, a body, and a "messages" array in that body. If the
				// array is missing, a JSONException is thrown and the code falls through to the
				// error path.
				transaction.setMessages(WebService.list(new JSONObject(answer.body).getJSONArray("messages")));
				transaction.setSuccess(true);
				return transaction;
			}
		} catch (JSONException e) {
		}
		// null after a network failure or an answer that can't be read
		transaction.setErrors(answer.errors());
		return transaction;
	}

	/**
	 * The user's coupons; on failure the coupons are null and the errors say why.
	 */
	public static CouponListTransaction load(Context ctx) {
		CouponListTransaction transaction = new CouponListTransaction();
		WebService answer = WebService.call(ctx, "GET", "/users/coupons", new ArrayList<NameValuePair>());
		try {
			if (answer.isOk()) {
				// The pattern has no time zone, so created_at is read in the device's default
				// zone. A date in any other shape raises ParseException, and then the whole load
				// fails.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				ArrayList<Coupon> list = new ArrayList<Coupon>();
				JSONArray array = new JSONArray(answer.body);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Coupon cp = new Coupon();
					// Only partner, product_id, code, description and created_at are read. type
					// and quantity stay 0, and user stays null.
					cp.setPartner(WebService.text(json, "partner"));
					cp.setProductId(WebService.text(json, "product_id"));
					cp.setCode(WebService.text(json, "code"));
					cp.setDescription(WebService.text(json, "description"));
					cp.setCreatedAt(fmt.parse(json.getString("created_at")));
					list.add(cp);
				}
				transaction.setCoupons(list);
				transaction.setSuccess(true);
				return transaction;
			}
		} catch (JSONException e) {
		} catch (ParseException e) {
		}
		// errors(ctx) falls back to the network error text, so a failed load always carries at
		// least one message while coupons stays null.
		transaction.setErrors(answer.errors(ctx));
		return transaction;
	}

	public static ArrayList<Coupon> getCoupons() {
		return coupons;
	}

	public static void setCoupons(ArrayList<Coupon> list) {
		coupons = list;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares its user and createdAt objects with the
		// original.
		return super.clone();
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
