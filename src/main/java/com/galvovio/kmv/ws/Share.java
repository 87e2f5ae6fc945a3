/*
 * Holds the texts used to share an item on Facebook and Twitter; the Product and Promo loaders
 * attach one to each item they build. Promo stores Java null where the server sent JSON null,
 * while Product keeps the literal text "null".
 */
package com.galvovio.kmv.ws;

public class Share {
	
	private String facebookCaption;
	private String facebookLink;
	private String facebookPicture;
	private String facebookName;
	private String facebookDescription;
	/**
	 * Set from the Twitter message field of the product or promotion JSON.
	 */
	private String twitterMessage;
	
	public String getFacebookPicture() {
		return facebookPicture;
	}
	public void setFacebookPicture(String facebookPicture) {
		this.facebookPicture = facebookPicture;
	}
	public String getFacebookLink() {
		return facebookLink;
	}
	public void setFacebookLink(String facebookLink) {
		this.facebookLink = facebookLink;
	}
	public String getFacebookCaption() {
		return facebookCaption;
	}
	public void setFacebookCaption(String facebookCaption) {
		this.facebookCaption = facebookCaption;
	}
	public String getFacebookName() {
		return facebookName;
	}
	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}
	public String getFacebookDescription() {
		return facebookDescription;
	}
	public void setFacebookDescription(String facebookDescription) {
		this.facebookDescription = facebookDescription;
	}
	public String getTwitterMessage() {
		return twitterMessage;
	}
	public void setTwitterMessage(String twitterMessage) {
		this.twitterMessage = twitterMessage;
	}

}
