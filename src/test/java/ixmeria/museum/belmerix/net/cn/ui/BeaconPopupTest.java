package ixmeria.museum.belmerix.net.cn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

	@Test
	public void onSiteTheNearestBeaconOpensItsExhibit() {
		bluetoothOn();
		startApp();
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull("Home started no service", service);
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		// the system's part: the service comes up
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);

		// the visitor stands at the Ceramics Hall (about 2 m) with the Painting Hall's beacon farther off
		Intent exhibit = null;
		for (int period = 0; period < 10 && exhibit == null; period++) {
			shadowOf(Looper.getMainLooper()).idle();
			beacon(3, -65);
			beacon(5, -80);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			for (Intent next; exhibit == null && (next = shadowOf(app).getNextStartedActivity()) != null;)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(ExhibitActivity.class.getName()))
					exhibit = next;
		}
		assertNotNull("no exhibit opened", exhibit);
		assertEquals("102", exhibit.getStringExtra("id"));
	}
}
