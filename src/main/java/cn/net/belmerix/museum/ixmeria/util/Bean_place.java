package cn.net.belmerix.museum.ixmeria.util;

/**
 * The place that the question, camera and drawing screens were opened for. They are handed on
 * here, not in the intent: place_id (HideBtns, read by QuestionActivity and TuyaActivity),
 * question_answered_postion_placeid (the stored answered position) and camer_tuya_placeid (which
 * overlay TuyaActivity draws).
 */
public class Bean_place {
	public static int place_id;
	public static int question_answered_postion_placeid;
	public static int camer_tuya_placeid;
}
