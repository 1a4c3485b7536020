package cn.net.belmerix.service;

/**
 * One beacon's summary from beacon_position: its uuid, average distance in meters and how many
 * readings were taken.
 */
public class BeanBeacon {
	String uuid;
	double meter;
	int count;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setMeter(double meter) {
		this.meter = meter;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
