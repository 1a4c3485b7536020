package cn.net.belmerix.expo.db;

import java.io.Serializable;

/**
 * What the last data update brought: how many place and message rows were written. One instance
 * for the whole process; it is Serializable so that the notification can hand it to
 * UpdateLogActivity as an extra.
 */
public class UpdateLog implements Serializable {
	private static UpdateLog instance;
	int placeCount;
	int messageCount;

	private UpdateLog() {
	}

	public static synchronized UpdateLog getInstance() {
		if (instance == null) {
			instance = new UpdateLog();
		}
		return instance;
	}

	public void setPlaceCount(int placeCount) {
		this.placeCount = placeCount;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}

	public int getTotalCount() {
		return placeCount + messageCount;
	}

	public String toChineseString() {
		return "更新了" + placeCount + "个地点，" + messageCount + "条消息。";
	}

	public String toEnglishString() {
		return placeCount + " places and " + messageCount + " messages updated.";
	}
}
