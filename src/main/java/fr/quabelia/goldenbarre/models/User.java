/*
 * Holds the account data of the app user and keeps it in step with the server. isUserFieldToUpdate
 * compares the stored user with the device's phone, locale and platform, rewrites the stale fields
 * in place and reports whether a server update is needed. updateUserFieldToUpdate then copies the
 * fields returned by the server back onto this instance. toString hides the password and auth
 * token, and two checks validate the password length and the presence of both names.
 */
package fr.quabelia.goldenbarre.models;

import android.content.Context;

import fr.quabelia.goldenbarre.Utils.Constants;

import java.io.Serializable;

/**
 * User model
 */
public class User extends GoldenBarreResource implements Serializable {

	private static final long serialVersionUID = 8142220899019507800L;
	protected String email;
	protected String password;
	protected String nickname;
	protected String phone;
	protected boolean optin;
	protected int jokers;
	protected String pushtoken;
	protected int platform;
	protected String locale;
	protected String authtoken;
	protected String first_name;
	protected String last_name;
	protected String fbid;
	
	public int getJokers() {
		return jokers;
	}

	/**
	 * Platform defaults to 1 in both constructors; isUserFieldToUpdate treats any other value as
	 * needing an update.
	 */
	public User() {
		this.platform = 1;
	}

	public User(final String email, final String firstname, final String lastname, final String password, final String nickname, final String pushToken, final String locale, final String fbid,
			final String phone, final boolean optin) {
		this.first_name = firstname;
		this.last_name = lastname;
		this.email = email;
		this.password = password;
		this.nickname = nickname;
		this.pushtoken = pushToken;
		this.locale = locale;
		this.phone = phone;
		this.fbid = fbid;
		this.optin = optin;
		this.platform = 1;
	}

	// GETTERS / SETTERS

	public String getFirstname() {
		return first_name;
	}

	public void setFirstname(final String firstname) {
		this.first_name = firstname;
	}

	public String getLastname() {
		return last_name;
	}

	public void setLastname(final String lastname) {
		this.last_name = lastname;
	}

	public void setJokers(int jokers) {
		this.jokers = jokers;
	}

	public String getFbid() {
		return fbid;
	}

	public void setFbid(String fbid) {
		this.fbid = fbid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(final String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getPushtoken() {
		return pushtoken;
	}

	public void setPushtoken(final String pushtoken) {
		this.pushtoken = pushtoken;
	}

	public int getPlatform() {
		return platform;
	}
	
	public boolean getOptin() {
		return optin;
	}


	public void setOptin(boolean optin) {
		this.optin = optin;
	}

	public void setPlatform(final int platform) {
		this.platform = platform;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public String getAuthtoken() {
		return authtoken;
	}

	public void setAuthtoken(final String authtoken) {
		this.authtoken = authtoken;
	}

	/**
	 * Secret fields go through mask, so logging this object shows **** instead of the password or
	 * token, and null when they are unset.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("[");
		sb.append(email);
		sb.append(", ");
		sb.append(mask(password));
		sb.append(", ");
		sb.append(nickname);
		sb.append(", ");
		sb.append(first_name);
		sb.append(", ");
		sb.append(last_name);
		sb.append(", ");
		sb.append(jokers);
		sb.append(", ");
		sb.append(phone);
		sb.append(", ");
		sb.append(pushtoken);
		sb.append(", ");
		sb.append(platform);
		sb.append(", ");
		sb.append(locale);
		sb.append(", ");
		sb.append(mask(authtoken));
		sb.append("]");

		return sb.toString();
	}

	private static String mask(final String value) {
		return value == null ? null : "****";
	}
	/**
	 **** We check if there is some modification between the current user on phone and the services
	 * @param newPhone the phone number from phone
	 * @return true if it needs to update the user on services
	 */	
	public boolean isUserFieldToUpdate(final Context ctx,final  String newPhone) {
		boolean fieldToUpdate=false;
		String deviceLocale =  "fr";
		// This uses the device's country, not its language. A country of FR gives "fr", and any
		// other country gives "en", even when French is the device language.
		if(!ctx.getResources().getConfiguration().locale.getCountry().toLowerCase().equalsIgnoreCase("fr")){
			deviceLocale = "en";
		}
		//check phone, push token, locale and platform
		if(phone!=null && !phone.equalsIgnoreCase(newPhone)){
			// A null stored phone is left as it is and does not trigger an update; only a phone
			// that differs, ignoring case, is replaced.
			phone= newPhone;
			fieldToUpdate=true;
		}
		// Any non-empty push token is cleared to an empty string and counts as a change; null or
		// empty tokens are left untouched.
		if(pushtoken!=null && !pushtoken.equalsIgnoreCase("")){
			pushtoken="";
			fieldToUpdate=true;
		}
		// A null locale is never filled in here; only a differing locale is replaced by the device
		// value.
		if(locale!=null && !locale.equalsIgnoreCase(deviceLocale)){
			locale= deviceLocale;
			fieldToUpdate=true;
		}
		if(platform!=1){
			platform= 1;
			fieldToUpdate=true;
		}
		return fieldToUpdate;
	}
	/**
	 *  method which Set the field Updated. (merge between the new user from server and current;
	 *  a field missing here takes the server's value)
	 */
	public void updateUserFieldToUpdate(User userUpdated) {
			// Each field takes the server value when the local one is null or differs ignoring
			// case. A local value that differs only in case, such as "FR" against "fr", is
			// therefore kept.
			if(phone==null || !phone.equalsIgnoreCase(userUpdated.getPhone())){
				phone= userUpdated.getPhone();
			}
			if(password==null || !password.equalsIgnoreCase(userUpdated.getPassword())){
				// The password is the only field that never takes a null from the server; the
				// stored one is kept when the server sends none.
				if(userUpdated.getPassword()!=null)password= userUpdated.getPassword();
			}
			if(first_name==null || !first_name.equalsIgnoreCase(userUpdated.getFirstname())){
				first_name= userUpdated.getFirstname();
			}
			if(last_name==null || !last_name.equalsIgnoreCase(userUpdated.getLastname())){
				last_name= userUpdated.getLastname();
			}
			if(jokers!=userUpdated.getJokers()){
				jokers = userUpdated.getJokers();
			}
			if(fbid==null || !fbid.equalsIgnoreCase(userUpdated.getFbid())){
				fbid= userUpdated.getFbid();
			}
			if(pushtoken==null || !pushtoken.equalsIgnoreCase(userUpdated.getPushtoken())){
				pushtoken= userUpdated.getPushtoken();
			}
			if(platform!=userUpdated.getPlatform()){
				platform = userUpdated.getPlatform();
			}
			if(locale==null || !locale.equalsIgnoreCase(userUpdated.getLocale())){
				locale= userUpdated.getLocale();
			}
			// Email, nickname and optin are not part of this merge and keep their local values.
			if(authtoken==null || !authtoken.equalsIgnoreCase(userUpdated.getAuthtoken())){
				authtoken= userUpdated.getAuthtoken();
			}
	}
	
	/**
	 *  User password must have a minimum length of 6 chars
	 */
	public boolean hasValidPassword() {
		boolean result = false;

		// This reads password.length() directly, so the password must be set before the call. The
		// comparison is inclusive, so a password of exactly the minimal length passes.
		if (password.length() >= Constants.USER_PASSWORD_MINIMAL_LENGTH) {
			result = true;
		}

		return result;
	}

	/**
	 * We need first name and last name, so check if these fields are not empty
	 */
	public boolean hasNameAndSurname() {
		// A whitespace-only name such as " " has length 1 and passes; only null or empty names
		// fail.
		final boolean hasLastname = last_name != null && last_name.length() > 0;
		final boolean hasFirstname = first_name != null && first_name.length() > 0;
		return hasLastname && hasFirstname;
	}
}
