package fr.quabelia.goldenbarre.models;

/**
 * Lost password answer: result 0 when the account is unknown, else the mail is sent
 */
public class LostPassword extends GoldenBarreResource {

	private static final long serialVersionUID = 4471208263315902736L;
	protected int result;

	public int getResult() {
		return result;
	}
}
