package cn.net.belmerix.expo.db;

/**
 * One row of the map table, as read by ExpoTool and DBSearch. Unset strings stay null and unset
 * ints stay 0.
 */
public class MapBean {
	int mapid;
	int map_imageid;
	int mobile_width;
	int mobile_height;
	String buildingName;
	String floor;
	String floorName;

	public void setMapid(int mapid) {
		this.mapid = mapid;
	}

	public int getMap_imageid() {
		return map_imageid;
	}

	public void setMap_imageid(int map_imageid) {
		this.map_imageid = map_imageid;
	}

	public void setMobile_width(int mobile_width) {
		this.mobile_width = mobile_width;
	}

	public void setMobile_height(int mobile_height) {
		this.mobile_height = mobile_height;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getFloorName() {
		return floorName;
	}

	public void setFloorName(String floorName) {
		this.floorName = floorName;
	}
}
