/*
 * Holds the data for a partner that offers products for km: id, title, rules, extra information,
 * an image reference and a decoded thumbnail bitmap. The class has only accessors and makes no
 * calls itself.
 */
package com.galvovio.kmv.ws;

import android.graphics.Bitmap;

/**
 * A partner that offers products for km, as Product.loadExchange fills it. Its products share one
 * instance.
 */
public class Partner {

	private String id;
	private String image;
	private String title;
	private String rules;
	private String moreInfo;
	/**
	 * The thumbnail is kept in memory with the object. It stays null until a caller sets it.
	 */
	private Bitmap thumbnail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public String getMoreInfo() {
		return moreInfo;
	}

	public void setMoreInfo(String moreInfo) {
		this.moreInfo = moreInfo;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
