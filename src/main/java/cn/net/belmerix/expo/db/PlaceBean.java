/*
 * Serializable data holder for one place row: ids, texts, image ids, provider, vote, sequence and
 * symbol, a collect flag, and a map position x, y with hotspot size r. It has only getters,
 * setters and toString; no setter checks or changes its value. No serialVersionUID is declared, so
 * Java computes one from the class shape, and adding, removing or retyping a field makes older
 * serialized forms fail to read.
 */
package cn.net.belmerix.expo.db;

import java.io.Serializable;

/**
 * PLACE表对应的bean
 * 
 */
public class PlaceBean implements Serializable {

	/**
	 * An int, not a boolean; no code here limits it to particular values.
	 */
	private int collect; // 是否收藏了

	/**
	 * Only collect, placeid, x, y and r are private. The other fields are package-private, so
	 * classes in cn.net.belmerix.expo.db can read and set them without the accessors.
	 */
	private int placeid;
	/**
	 * 父节点的ID
	 */
	int parentid;
	/**
	 * MAP的ID
	 */
	String mapid;
	/**
	 * 地点类型ID
	 */
	String placetypeid;
	/**
	 * 地点标题
	 */
	String title;
	/**
	 * 标题附加
	 */
	String subtitle;
	/**
	 * 描 述
	 */
	String description;
	/**
	 * 折叠的描 述
	 */
	String description2;
	/**
	 * 图标
	 */
	String icon_imageid;
	/**
	 * 图片
	 */
	String imageid1;
	/**
	 * 图片
	 */
	String imageid2;
	/**
	 * 图片提供者
	 */
	String provider;
	/**
	 * 附加网址的ID
	 */
	String simple_page;
	/**
	 * 用户投票
	 */
	String vote;

	/**
	 * 热点序列
	 */
	String sequence;
	/**
	 * 用哪个热点代表
	 */
	String symbol;
	/**
	 * 地图上X位置
	 */
	private int x;
	/**
	 * 地图上Y位置
	 */
	private int y;
	/**
	 * 热点区域大点
	 */
	private int r;

	/**
	 * Lists every field, including nulls; placeid appears under the label palceid.
	 */
	@Override
	public String toString() {
		return "PlaceBean [palceid=" + placeid + ", collect=" + collect
				+ ", placetypeid=" + placetypeid + ", parentid=" + parentid
				+ ", title=" + title + ", subtitle=" + subtitle
				+ ", description=" + description + ", description2="
				+ description2 + ", icon_imageid=" + icon_imageid
				+ ", imageid1=" + imageid1 + ", imageid2=" + imageid2
				+ ", provider=" + provider + ", simple_page=" + simple_page
				+ ", vote=" + vote + ", mapid=" + mapid + ", x=" + x + ", y="
				+ y + ", r=" + r + ", sequence=" + sequence + ", symbol="
				+ symbol + "]";
	}

	public int getCollect() {
		return collect;
	}

	public void setCollect(int collect) {
		this.collect = collect;
	}

	public int getPlaceid() {
		return placeid;
	}

	public void setPlaceid(int placeid) {
		this.placeid = placeid;
	}

	/**
	 * parentid is an int, while mapid and placetypeid are Strings, so comparing ids across them
	 * needs a conversion.
	 */
	public int getParentid() {
		return parentid;
	}

	public void setParentid(int parentid) {
		this.parentid = parentid;
	}

	public String getMapid() {
		return mapid;
	}

	public void setMapid(String mapid) {
		this.mapid = mapid;
	}

	public String getPlacetypeid() {
		return placetypeid;
	}

	public void setPlacetypeid(String placetypeid) {
		this.placetypeid = placetypeid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription2() {
		return description2;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public String getIcon_imageid() {
		return icon_imageid;
	}

	public void setIcon_imageid(String icon_imageid) {
		this.icon_imageid = icon_imageid;
	}

	public String getImageid1() {
		return imageid1;
	}

	public void setImageid1(String imageid1) {
		this.imageid1 = imageid1;
	}

	public String getImageid2() {
		return imageid2;
	}

	public void setImageid2(String imageid2) {
		this.imageid2 = imageid2;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getSimple_page() {
		return simple_page;
	}

	public void setSimple_page(String simple_page) {
		this.simple_page = simple_page;
	}

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * x, y and r are plain ints with no range check; negative or zero values are stored as given.
	 */
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

}
