package cn.net.belmerix.expo.db;

/**
 * An event's time span as DateTool reads it: start and end as "yyyy-MM-dd HH:mm:ss" strings, the
 * form of the start and end columns.
 */
public class EventBean {
	String startTime;
	String endTime;

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
