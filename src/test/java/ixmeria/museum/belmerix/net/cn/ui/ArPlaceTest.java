package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import cn.net.belmerix.ar.EasyARActivity;
import ixmeria.museum.belmerix.net.cn.Conf;
import ixmeria.museum.belmerix.net.cn.R;

/** AR at a place: the place's AR button, then the camera shown one of its tag pictures. */
public class ArPlaceTest extends GamesBase {

	// The Landscape Scroll (placeid 131, a recognitionOverlayProvider room of the tour) has one ar
	// row: tag picture 3003, overlay picture 3103.
	private static final int ROOM_131 = 4;

	/** The overlay of the tag the camera sees is shown over the preview. */
	private static void assertOverlayShownFor(EasyARActivity ar, String tag, String overlay) {
		assertFalse("the AR screen closed", ar.isFinishing());
		show(ar, Conf.AR_XML + tag + ".png");
		ImageView shown = (ImageView) ar.findViewById(R.id.iv_show);
		waitFor(() -> shown.getVisibility() == View.VISIBLE, "the overlay");
		assertEquals(BitmapFactory.decodeFile(Conf.AR_XML + overlay).getPixel(0, 0),
				((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void roomArButtonShowsTheOverlayOfTheTagPictureSeen() {
		NavigationActivity room = openRoom(startApp().get(), ROOM_131);
		touch(GamesBase.button(room, R.drawable.hide_ar));
		EasyARActivity ar = follow(started(room));
		assertOverlayShownFor(ar, "3003", "3103");
	}

	@Test
	public void exhibitArButtonShowsTheOverlayOfTheTagPictureSeen() {
		ExhibitActivity exhibit = exhibitPage(2, 0); // the Painting Hall's Landscape Scroll
		assertEquals("山水长卷", ((TextView) exhibit.findViewById(R.id.txt_title)).getText().toString());
		System.out.println("T0 " + System.currentTimeMillis());
		touch((View) field(exhibit, "img_ar"));
		System.out.println("T1 " + System.currentTimeMillis());
		EasyARActivity ar = follow(started(exhibit));
		assertOverlayShownFor(ar, "3003", "3103");
	}
}
