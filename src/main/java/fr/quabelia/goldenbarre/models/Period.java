/*
 * Models a period with raw start and end strings and French and English descriptions. It computes
 * how long remains until the end by parsing the end string, and it formats those remaining seconds
 * for display through the shared string utilities.
 */
package fr.quabelia.goldenbarre.models;

import android.content.Context;

import fr.quabelia.goldenbarre.Utils.StringUtils;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Period extends GoldenBarreResource implements Serializable {

	private static final long serialVersionUID = 309742351249311701L;
	String start;
	String end;
	String descfr;
	String descen;

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getDescfr() {
		return descfr;
	}

	public void setDescfr(String descfr) {
		this.descfr = descfr;
	}

	public String getDescen() {
		return descen;
	}

	public void setDescen(String descen) {
		this.descen = descen;
	}

	
	public long getLeftTimeToEnd(){
		// The pattern accepts hour, minute and second without zero padding. An end string without
		// the 'T' separator, or in any other layout, makes parseDateTime throw
		// IllegalArgumentException.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'H:m:s");
		DateTime enddate = formatter.parseDateTime(end);
		final DateTime now = DateTime.now();
		// The count runs from now to the end, so a period that is already over gives a negative
		// number of seconds.
		Seconds secondsToEnd = Seconds.secondsBetween(now, enddate);
		return secondsToEnd.getSeconds();
	}
	
	
	public String getStringLeftTimeToEnd(final Context ctx){
		long seconds = getLeftTimeToEnd();
		return StringUtils.getDayTimeToString(ctx, seconds);

	}
	
	
	
}
