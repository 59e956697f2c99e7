package fr.quabelia.goldenbarre.models;

/**
 * A ranked game start, posted before the game; the answer gives its id and the jokers left
 */
public class StartGame extends GoldenBarreResource {

	private static final long serialVersionUID = -3215530913170864021L;
	protected int user;
	protected int jokers;

	public void setUser(int user) {
		this.user = user;
	}

	public int getJokers() {
		return jokers;
	}

	public void setJokers(int jokers) {
		this.jokers = jokers;
	}
}
