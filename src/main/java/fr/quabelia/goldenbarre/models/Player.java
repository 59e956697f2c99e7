/*
 * Data holder for a ranked player entry, with a display helper that formats the stored integer
 * time through the shared string utilities.
 */
package fr.quabelia.goldenbarre.models;

import fr.quabelia.goldenbarre.Utils.StringUtils;

public class Player extends GoldenBarreResource {
	protected int user;
	protected String nickname;
	protected int shoots;
	protected int time;
	protected boolean previous;
	protected int rank;
	public int getUser() {
		return user;
	}
	public void setUser(int user) {
		this.user = user;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public int getShoots() {
		return shoots;
	}
	public void setShoots(int shoots) {
		this.shoots = shoots;
	}
	
	public int getTime() {
		return time;
	}
	public String getTimeDisplay() {
		// Dividing by 1000.0f as a float keeps the fractional part, e.g. 12345 becomes 12.345
		// before formatting; integer division would drop it.
		return StringUtils.getTimeToString(time/1000.0f);	
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	public boolean isPrevious() {
		return previous;
	}
	public void setPrevious(boolean previous) {
		this.previous = previous;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}

}
