/*
 * Data holder for a share record that is posted to the share webservice. It carries the user, a
 * type code, joker counts and whether a joker was earned.
 */
package fr.quabelia.goldenbarre.models;

public class Share extends GoldenBarreResource{

	private static final long serialVersionUID = 6249336160198705934L;
	protected int user;
	protected int type;
	protected int jokers;
	protected int remaining;
	protected boolean joker_earned;

	
	public Share(){
		super();
	}
	/**
	 * Fields not set here keep their Java defaults: jokers and remaining are 0 and joker_earned is
	 * false.
	 */
	public Share(int user, int type){
		super();
		this.user=user;
		this.type=type;
	}
	
	public Share(int user, int type, int jokers, int remaining, boolean joker_earned) {
		super();
		this.user = user;
		this.type = type;
		this.jokers = jokers;
		this.remaining = remaining;
		this.joker_earned = joker_earned;
	}
	/**
	 * The id is handed to the superclass constructor, unlike the other constructors, which call
	 * the no-argument one.
	 */
	public Share(int id, int user, int type, String date, int jokers, int remaining, boolean joker_earned) {
		super(id);
		this.user = user;
		this.type = type;
		this.jokers = jokers;
		this.remaining = remaining;
		this.joker_earned = joker_earned;
	}
	public int getUser() {
		return user;
	}
	public void setUser(int user) {
		this.user = user;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getJokers() {
		return jokers;
	}
	public void setJokers(int jokers) {
		this.jokers = jokers;
	}
	public int getRemaining() {
		return remaining;
	}
	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}
	public boolean isJokerEarned() {
		return joker_earned;
	}
	public void setJokerEarned(boolean joker_earned) {
		this.joker_earned = joker_earned;
	}
	
	
}
