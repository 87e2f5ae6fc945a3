/*
 * Holds a member's profile and balance and runs the account calls against the service: sign-in,
 * session check, sign-up, profile update, balance reload, password recovery and sign-out. Sign-in,
 * the session check, and a sign-up whose answer carries a token all go through startSession.
 * startSession parses the user from JSON, saves its CPF and the token in the preferences, and
 * makes that user the session user. The other calls rely on WebService adding that stored token to
 * the query. Phone numbers are kept without a dash and sent with one.
 */
package com.galvovio.kmv.ws;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovio.kmv.KmvApplication;
import com.galvovio.kmv.utils.Util;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The programme's member: the profile, the km balance and the session calls. The session user is
 * the one KmvApplication holds; a sign-in, join or validation replaces it and saves "CPF" and
 * "Token" in KmvPrefs.
 */
public class User {

	private String cpf;
	/**
	 * Set only by the constructors and setPassword. read never touches it, so a user built by
	 * startSession has a null password.
	 */
	private String password;
	private String firstName;
	private String lastName;
	private String gender;
	private String birth;
	private String email;
	private String mobile;
	private String mobileArea;
	private String landline;
	private String landlineArea;
	private String maritalStatus;
	private String zipCode;
	private String state;
	private String city;
	private String address;
	private String number;
	private String more;
	/**
	 * The balance fields come only from the service, through read, and have no setters.
	 */
	private String kmBalance;
	private String nextExpirationBalance;
	private String nextExpirationDate;
	private Station prefferedStation;
	/**
	 * update sends this as "true" or "false". read never sets it, so a user loaded from the
	 * service keeps false.
	 */
	private boolean rulesAccepted;
	private boolean toBeUpdated;

	public User() {
	}

	public User(String cpf, String password) {
		this.cpf = cpf;
		this.password = password;
	}

	public User(String cpf, String firstName, String lastName, String birth, String email,
			String mobile, String mobileArea, String password) {
		this(cpf, password);
		this.firstName = firstName;
		this.lastName = lastName;
		this.birth = birth;
		this.email = email;
		this.mobile = mobile;
		this.mobileArea = mobileArea;
	}

	public User(String cpf, String firstName, String lastName, String gender, String birth,
			String email, String mobile, String mobileArea, String landline, String landlineArea,
			String maritalStatus, String zipCode, String state, String city, String address,
			String number, String more, Station prefferedStation, boolean rulesAccepted) {
		// The full-profile constructor leaves the password null. update sends no password anyway.
		this(cpf, firstName, lastName, birth, email, mobile, mobileArea, null);
		this.gender = gender;
		this.landline = landline;
		this.landlineArea = landlineArea;
		this.maritalStatus = maritalStatus;
		this.zipCode = zipCode;
		this.state = state;
		this.city = city;
		this.address = address;
		this.number = number;
		this.more = more;
		this.prefferedStation = prefferedStation;
		this.rulesAccepted = rulesAccepted;
	}

	/**
	 * The session user, never null: KmvApplication creates an empty one when there is none.
	 */
	public static User getInstanceOf() {
		return KmvApplication.getInstance().getSessionUser();
	}

	public static void setInstanceOf(User user) {
		KmvApplication.getInstance().setUser(user);
	}

	/**
	 * Signs in with the CPF and password. Returns null on success, else the texts to show.
	 */
	public ArrayList<String> login(Context ctx) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cpf", cpf));
		// The CPF and password are sent as they are. The answer must hold both
		// authentication_token and a user object, or the JSONException path returns the error
		// texts.
		params.add(new BasicNameValuePair("password", password));
		WebService answer = WebService.call(ctx, "POST", "/users/sign_in", params);
		try {
			if (answer.isOk()) {
				JSONObject json = new JSONObject(answer.body);
				startSession(ctx, json.getString("authentication_token"), json.getJSONObject("user"));
				return null;
			}
		} catch (JSONException e) {
		}
		// errors(ctx) never returns null, so a null result from login means success.
		return answer.errors(ctx);
	}

	/**
	 * Checks the stored CPF and Token with the service and loads their user as the session user.
	 */
	public boolean validate(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString("Token", null);
		// Without a stored CPF and a stored token, nothing is sent and the result is false.
		if (preferences.getString("CPF", null) == null || token == null)
			return false;

		// WebService puts the stored token in the query, and startSession then saves that same
		// token again together with the CPF from the answer.
		WebService answer = WebService.call(ctx, "GET", "/users/me", new ArrayList<NameValuePair>());
		try {
			if (answer.isOk()) {
				startSession(ctx, token, new JSONObject(answer.body).getJSONObject("user"));
				return true;
			}
		} catch (JSONException e) {
		}
		// A refused or failed check returns false but leaves the stored CPF and token in place.
		return false;
	}

	/**
	 * Joins the programme; on success the new user is signed in.
	 */
	public UserTransaction create(Context ctx) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cpf", cpf));
		params.add(new BasicNameValuePair("first_name", firstName));
		params.add(new BasicNameValuePair("last_name", lastName));
		params.add(new BasicNameValuePair("birth", birth));
		params.add(new BasicNameValuePair("email", email));
		// The mobile number gets its dash for sending, while mobile_area goes out as it is.
		params.add(new BasicNameValuePair("mobile", phone(mobile)));
		params.add(new BasicNameValuePair("mobile_area", mobileArea));
		params.add(new BasicNameValuePair("password", password));
		// create sends POST and update sends PUT to the same /users path. send tells the two
		// answers apart by whether they carry a token.
		return send(ctx, "POST", params);
	}

	/**
	 * Saves the profile and the preferred station; on success the session user is refreshed.
	 */
	public UserTransaction update(Context ctx) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Unlike create, no CPF or password is sent. The only account key that goes out is the
		// stored token that WebService adds.
		String[][] fields = { { "first_name", firstName }, { "last_name", lastName },
				{ "gender", gender }, { "birth", birth }, { "email", email },
				{ "mobile", phone(mobile) }, { "mobile_area", mobileArea },
				{ "landline", phone(landline) }, { "landline_area", landlineArea },
				{ "marital_status", maritalStatus }, { "zip_code", zipCode }, { "state", state },
				{ "city", city }, { "address", address }, { "number", number }, { "more", more },
				{ "station_id", prefferedStation != null ? prefferedStation.getId() : null },
				{ "rules_accepted", String.valueOf(rulesAccepted) } };
		// A null field goes out as an empty string rather than being left out, so all eighteen
		// fields are always sent.
		for (String[] field : fields)
			params.add(new BasicNameValuePair(field[0], field[1] == null ? "" : field[1]));
		return send(ctx, "PUT", params);
	}

	private UserTransaction send(Context ctx, String method, ArrayList<NameValuePair> params) {
		UserTransaction transaction = new UserTransaction();
		WebService answer = WebService.call(ctx, method, "/users", params);
		try {
			if (answer.isOk()) {
				JSONObject json = new JSONObject(answer.body);
				// When the answer has a token, as after sign-up, its user becomes the new session
				// user. Otherwise the current session user is refreshed in place, whichever User
				// object this call was made on.
				if (json.has("authentication_token"))
					startSession(ctx, json.getString("authentication_token"), json.getJSONObject("user"));
				else
					getInstanceOf().read(json.getJSONObject("user"));
				transaction.setMessages(WebService.list(json.getJSONArray("messages")));
				transaction.setSuccess(true);
				return transaction;
			}
		} catch (JSONException e) {
		}
		transaction.setErrors(answer.errors(ctx));
		return transaction;
	}

	/**
	 * Reloads this user's data, the km balance included. False when the session is refused.
	 */
	public boolean updateBalance(Context ctx) {
		// Unlike validate, this fills this object rather than a new session user, and it leaves
		// the stored token alone.
		WebService answer = WebService.call(ctx, "GET", "/users/me", new ArrayList<NameValuePair>());
		try {
			if (answer.isOk()) {
				read(new JSONObject(answer.body).getJSONObject("user"));
				return true;
			}
		} catch (JSONException e) {
		}
		// False covers refusals, network failures and unreadable JSON alike; no error text is
		// returned.
		return false;
	}

	/**
	 * Asks for a new password for the CPF and birth date. Returns null and sets the email it was
	 * sent to, else the texts to show.
	 */
	public ArrayList<String> recoverPassword(Context ctx) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cpf", cpf));
		params.add(new BasicNameValuePair("birth", birth));
		WebService answer = WebService.call(ctx, "POST", "/users/password", params);
		try {
			if (answer.isOk()) {
				// Only the email is read from the answer, and it overwrites this user's email
				// field.
				email = WebService.text(new JSONObject(answer.body), "email");
				return null;
			}
		} catch (JSONException e) {
		}
		return answer.errors(ctx);
	}

	/**
	 * Forgets the stored session and the session user.
	 */
	public void logout(Context ctx) {
		// LastAskPassword is removed along with the session keys. commit writes the change
		// synchronously, before the session user is cleared.
		ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove("CPF").remove("Token").remove("LastAskPassword").commit();
		setInstanceOf(null);
	}

	/**
	 * Saves the answer's token with its user's CPF and makes that user the session user.
	 */
	private static void startSession(Context ctx, String token, JSONObject json) throws JSONException {
		// A fresh User is filled, so local-only fields such as the password start empty. The CPF
		// saved is the one from the answer, not the one the user typed.
		User user = new User();
		user.read(json);
		ctx.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("CPF", user.cpf).putString("Token", token).commit();
		// The preferences are written before the swap, so the next WebService call already sends
		// the new token.
		setInstanceOf(user);
	}

	private void read(JSONObject json) throws JSONException {
		// Every key must be present: WebService.text uses getString, which throws when a key is
		// missing, and that exception aborts the whole calling method.
		cpf = WebService.text(json, "cpf");
		firstName = WebService.text(json, "first_name");
		lastName = WebService.text(json, "last_name");
		gender = WebService.text(json, "gender");
		birth = WebService.text(json, "birth");
		email = WebService.text(json, "email");
		// phone numbers come into the form without their dash
		mobile = undashed(WebService.text(json, "mobile"));
		mobileArea = WebService.text(json, "mobile_area");
		landline = undashed(WebService.text(json, "landline"));
		landlineArea = WebService.text(json, "landline_area");
		maritalStatus = WebService.text(json, "marital_status");
		zipCode = WebService.text(json, "zip_code");
		state = WebService.text(json, "state");
		city = WebService.text(json, "city");
		address = WebService.text(json, "address");
		number = WebService.text(json, "number");
		more = WebService.text(json, "more");
		kmBalance = WebService.text(json, "km_balance");
		nextExpirationBalance = WebService.text(json, "next_expiration_balance");
		nextExpirationDate = WebService.text(json, "next_expiration_date");
		// The station is reset first, so an answer whose station is null or absent leaves the user
		// with none.
		prefferedStation = null;
		if (!json.isNull("station")) {
			JSONObject st = json.getJSONObject("station");
			// Only id, location and name are read, so the preferred station's address and number
			// stay null.
			prefferedStation = new Station(WebService.text(st, "id"), WebService.text(st, "state"),
					WebService.text(st, "city"), WebService.text(st, "neighborhood"),
					WebService.text(st, "name"));
		}
	}

	/**
	 * Phone numbers go out with a dash in the middle.
	 */
	private static String phone(String number) {
		// Null and empty numbers go out unchanged. Example: an empty landline is sent empty rather
		// than being passed to insertDash.
		return number == null || number.length() == 0 ? number : Util.insertDash(number);
	}

	private static String undashed(String number) {
		// Null stays null, so an absent phone number never reaches Util.removeDash.
		return number == null ? null : Util.removeDash(number);
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGender() {
		return gender;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public String getMobileArea() {
		return mobileArea;
	}

	public String getLandline() {
		return landline;
	}

	public String getLandlineArea() {
		return landlineArea;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getState() {
		return state;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getNumber() {
		return number;
	}

	public String getMore() {
		return more;
	}

	public String getKmBalance() {
		return kmBalance;
	}

	public String getNextExpirationBalance() {
		return nextExpirationBalance;
	}

	public String getNextExpirationDate() {
		return nextExpirationDate;
	}

	public Station getPrefferedStation() {
		return prefferedStation;
	}

	public void setPrefferedStation(Station prefferedStation) {
		this.prefferedStation = prefferedStation;
	}

	public boolean isToBeUpdated() {
		// The flag is only set and read through these accessors; no call in this class sends or
		// reads it.
		return toBeUpdated;
	}

	public void setToBeUpdated(boolean toBeUpdated) {
		this.toBeUpdated = toBeUpdated;
	}
}
