/*
 * Data holder for a participation record, keeping a user number and a next-match flag on top of
 * the shared resource base class.
 */
package fr.quabelia.goldenbarre.models;

public class Participation extends GoldenBarreResource{
	private static final long serialVersionUID = -4838617445577398198L;
	protected int user;
	protected boolean nextmatch;
	public int getUser() {
		return user;
	}
	public void setUser(int user) {
		this.user = user;
	}
	public boolean isNextmatch() {
		return nextmatch;
	}
	public void setNextmatch(boolean nextmatch) {
		this.nextmatch = nextmatch;
	}
	
}
