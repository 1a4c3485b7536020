package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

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
		ActivityController<NavigationActivity> tour = openTour(startApp());
		mapButton(tour.get());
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
