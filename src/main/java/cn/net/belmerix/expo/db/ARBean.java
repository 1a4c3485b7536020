/*
 * Serializable record of one AR item: integer ids and flags, a title, host and target place ids,
 * four tag image ids and a show image id, each with a getter and setter. getReferenceImages
 * derives image file names from the tag ids, and toString renders the stored fields as text.
 */
package cn.net.belmerix.expo.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Because the class is Serializable and the list field is not transient, referenceImages is
 * written along with the other fields; ArrayList itself is Serializable.
 */
public class ARBean implements Serializable{

	/**
	 * Fields are package-private, so classes in this package can read and set them directly
	 * without the accessors.
	 */
	int arid;
	int treasure;
	int success;
	int upload_success;
	//标题
	String title;
	String hostplaceid;
	String targetplaceid;
	String tagimageid1;
	String tagimageid2;
	String tagimageid3;
	String tagimageid4;
	String showimageid;

	/**
	 * This list is built up only by getReferenceImages, afresh on each call.
	 */
	List<String> referenceImages = new ArrayList<String>();

	/**
	 * Every call rebuilds the list, so two calls with "12" both give ["12.png"]. Only tagimageid1
	 * is used. The internal list itself is returned, not a copy.
	 */
	public List<String> getReferenceImages() {
		referenceImages.clear();
		// A null tagimageid1 leaves the list empty rather than returning null, so callers can
		// iterate without a null check.
		if(tagimageid1 != null){
			referenceImages.add(tagimageid1+".png");
		}
		return referenceImages;
	}

	public int getArid() {
		return arid;
	}
	/**
	 * Setters store values unchecked; any int, including zero or negative, is accepted as given.
	 */
	public void setArid(int arid) {
		this.arid = arid;
	}
	public int getTreasure() {
		return treasure;
	}
	public void setTreasure(int treasure) {
		this.treasure = treasure;
	}
	public int getSuccess() {
		return success;
	}
	public void setSuccess(int success) {
		this.success = success;
	}
	public int getUpload_success() {
		return upload_success;
	}
	public void setUpload_success(int upload_success) {
		this.upload_success = upload_success;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getHostplaceid() {
		return hostplaceid;
	}
	public void setHostplaceid(String hostplaceid) {
		this.hostplaceid = hostplaceid;
	}
	public String getTargetplaceid() {
		return targetplaceid;
	}
	public void setTargetplaceid(String targetplaceid) {
		this.targetplaceid = targetplaceid;
	}
	public String getTagimageid1() {
		return tagimageid1;
	}
	public void setTagimageid1(String tagimageid1) {
		this.tagimageid1 = tagimageid1;
	}
	public String getTagimageid2() {
		return tagimageid2;
	}
	public void setTagimageid2(String tagimageid2) {
		this.tagimageid2 = tagimageid2;
	}
	public String getTagimageid3() {
		return tagimageid3;
	}
	public void setTagimageid3(String tagimageid3) {
		this.tagimageid3 = tagimageid3;
	}
	public String getTagimageid4() {
		return tagimageid4;
	}
	public void setTagimageid4(String tagimageid4) {
		this.tagimageid4 = tagimageid4;
	}
	public String getShowimageid() {
		return showimageid;
	}
	public void setShowimageid(String showimageid) {
		this.showimageid = showimageid;
	}

	@Override
	public String toString() {
		// referenceImages is not included in this text.
		return "ARBean [arid=" + arid + ", treasure=" + treasure
				+ ", success=" + success + ", upload_success="
				+ upload_success + ", title=" + title + ", hostplaceid="
				+ hostplaceid + ", targetplaceid=" + targetplaceid
				+ ", tagimageid1=" + tagimageid1 + ", tagimageid2="
				+ tagimageid2 + ", tagimageid3=" + tagimageid3
				+ ", tagimageid4=" + tagimageid4 + ", showimageid="
				+ showimageid + "]";
	}


}
