package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.net.belmerix.service.MainService;

public class BeaconPopupTest extends OnSite {

	/** Home on site starts the beacon service, and the system brings it up. */
	private static Application serviceUp() {
		bluetoothOn();
		startApp();
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("Home started no service", service);
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		return app;
	}

	/** For up to the given scan periods the beacons (minor, signal pairs) are seen; the exhibit that opens, or null. */
	private static Intent near(Application app, int periods, int... beacons) {
		Intent exhibit = null;
		for (int period = 0; period < periods && exhibit == null; period++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < beacons.length; i += 2)
				beacon(beacons[i], beacons[i + 1]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			for (Intent next; exhibit == null && (next = shadowOf(app).getNextStartedActivity()) != null;)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(ExhibitActivity.class.getName()))
					exhibit = next;
		}
		return exhibit;
	}

	@Test
	public void onSiteTheNearestBeaconOpensItsExhibit() {
		// the visitor stands at the Ceramics Hall (about 2 m) with the Painting Hall's beacon farther off
		Intent exhibit = near(serviceUp(), 10, 3, -65, 5, -80);
		assertNotNull("no exhibit opened", exhibit);
		assertEquals("102", exhibit.getStringExtra("id"));
	}

	@Test
	public void aForeignBeaconNearFirstDoesNotHideTheMuseumsBeacons() {
		Application app = serviceUp();
		// a beacon that is not the museum's (its UUID ends in 30) is nearest for a while
		assertNull(near(app, 8, 0x30, -50));
		Intent exhibit = near(app, 10, 3, -65);
		assertNotNull("no exhibit opened", exhibit);
		assertEquals("102", exhibit.getStringExtra("id"));
	}
}
