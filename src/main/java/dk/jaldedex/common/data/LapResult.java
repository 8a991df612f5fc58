package dk.jaldedex.common.data;

/**
 * The result for one lap (a LapTime element). Times are in seconds.
 */
public class LapResult {
	private String lapFullName = "";
	private int timeRace = 0;
	private int timeLap = 0;
	private int timeTransit = 0;
	private int timeOfDay = 0;

	public void setLapFullName(String name) {
		this.lapFullName = name;
	}

	public void setTimeRace(int t) {
		this.timeRace = t;
	}

	public void setTimeLap(int t) {
		this.timeLap = t;
	}

	public void setTimeTransit(int t) {
		this.timeTransit = t;
	}

	public void setTimeOfDay(int t) {
		this.timeOfDay = t;
	}

}
