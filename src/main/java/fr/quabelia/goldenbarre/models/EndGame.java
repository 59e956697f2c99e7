package fr.quabelia.goldenbarre.models;

/**
 * A ranked game result, posted with the id of its start; the answer tells if it is selected for the draw
 */
public class EndGame extends GoldenBarreResource {

	private static final long serialVersionUID = 7396241087652319954L;
	// true when the game ran to its end, false when the player left it
	protected boolean ended;
	protected int score;
	// milliseconds
	protected long time;
	protected int startgame;
	protected boolean selected;

	public EndGame(boolean ended, int score, long time) {
		super();
		this.ended = ended;
		this.score = score;
		this.time = time;
	}

	public void setStartgame(int startgame) {
		this.startgame = startgame;
	}

	public boolean isSelected() {
		return selected;
	}
}
