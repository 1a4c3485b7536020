package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ixmeria.museum.belmerix.net.cn.R;

public class WhereAmITest extends OnSite {

	private static void showsPlace(Activity a, String title) {
		assertEquals(title, ((TextView) a.findViewById(R.id.title_text)).getText().toString());
		pump(() -> ((ImageView) a.findViewById(R.id.im1)).getDrawable() != null
				&& ((ImageView) a.findViewById(R.id.im2)).getDrawable() != null, "the floor map and the place");
	}

	@Test
	public void theRoomsMapButtonShowsWhereTheBeaconsPlaceTheVisitor() {
		bluetoothOn();
		ActivityController<HomeActivity> home = startApp();
		press(home.get().findViewById(R.id.img_start));
		ActivityController<DoorActivity> door = open(home, DoorActivity.class, "the door");
		press(door.get().findViewById(R.id.img_right));
		ActivityController<NavigationActivity> tour = open(door, NavigationActivity.class, "the tour");
		AutoTourTest.showsRoom(tour.get(), "青铜鼎");
		press(AutoTourTest.currentRoom(tour.get()).findViewById(R.id.mapRoomBtn));
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(notice);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityController<NavigationLoadingActivity> loading = open(tour, NavigationLoadingActivity.class, "the search");
		seen(3);
		ActivityController<MyAddressAcvity> here = open(loading, MyAddressAcvity.class, "where am I");
		showsPlace(here.get(), "陶瓷馆");

		// a beacon of another place moves the screen there, and back
		seen(6);
		ActivityController<MyAddressAcvity3> there = open(here, MyAddressAcvity3.class, "the other place");
		showsPlace(there.get(), "山水长卷");
		seen(3);
		showsPlace(open(there, MyAddressAcvity.class, "the first place").get(), "陶瓷馆");
	}
}
