package cn.net.belmerix.treasurear;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the ar table. Which fields are filled depends on the query that
 * built it, so unset strings stay null and unset ints stay 0.
 */
public class ARBean implements Serializable {
	int arid;
	int treasure;
	int success;
	int used;
	int upload_success;
	int sequence;
	public int getUsed() {
		return used;
	}

	public void setUsed(int used) {
		this.used = used;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	String title;
	String hostplaceid;
	String targetplaceid;
	String tagimageid1;
	String tagimageid2;
	String tagimageid3;
	String tagimageid4;
	String showimageid;
	List<String> referenceImages = new ArrayList<String>();

	/**
	 * Fills the shared list afresh with the first tag image as "<id>.png" and returns that same
	 * list, so two calls give the same one entry.
	 */
	public List<String> getReferenceImages() {
		referenceImages.clear();
		if (tagimageid1 != null) {
			referenceImages.add(tagimageid1 + ".png");
		}
		return referenceImages;
	}

	/**
	 * Fills the same shared list afresh with each non-null tag image id, 1 to 4 in order, as "<id>.png".
	 * For example, ids "7" and "9" with the others null add "7.png" and "9.png". Null ids are
	 * skipped rather than added as "null.png".
	 */
	public List<String>  getAllReferenceImages() {
		referenceImages.clear();
		if (tagimageid1 != null) {
			referenceImages.add(tagimageid1 + ".png");
		}
		if (tagimageid2 != null) {
			referenceImages.add(tagimageid2 + ".png");
		}
		if (tagimageid3 != null) {
			referenceImages.add(tagimageid3 + ".png");
		}
		if (tagimageid4 != null) {
			referenceImages.add(tagimageid4 + ".png");
		}
		return referenceImages;
	}

	public int getArid() {
		return arid;
	}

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

	/**
	 * Leaves out used and sequence.
	 */
	@Override
	public String toString() {
		return "ARBean [arid=" + arid + ", treasure=" + treasure + ", success="
				+ success + ", upload_success=" + upload_success + ", title="
				+ title + ", hostplaceid=" + hostplaceid + ", targetplaceid="
				+ targetplaceid + ", tagimageid1=" + tagimageid1
				+ ", tagimageid2=" + tagimageid2 + ", tagimageid3="
				+ tagimageid3 + ", tagimageid4=" + tagimageid4
				+ ", showimageid=" + showimageid + "]";
	}

}
