package fr.quabelia.goldenbarre.models;

/**
 * A sponsorship of a friend, by email (type 0) or Facebook (type 1); result as Constants.WS_CONST_SPONSORSHIP_RESULT_*
 */
public class Sponsorship extends GoldenBarreResource {

	private static final long serialVersionUID = -6540927113476905172L;
	protected int user;
	protected String recipient;
	protected int type;
	protected int result;

	public void setUser(int user) {
		this.user = user;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResult() {
		return result;
	}
}
