package net.telrovex.activity;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.network.ScanNetworkManager;

/** The user refreshes the devices: from the menu, by pulling the list down, with the toolbar's button. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void refreshFindsAPeerThatCameLater() throws Exception {
		MainActivity activity = Host.startMain();
		awaitScanEnd();
		peer = new PeerProcess();

		activity.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionRefreshDevices");
		assertEquals(Host.string("refreshing"), ShadowToast.getTextOfLatestToast());
		peer.awaitRecv("ping");
		peer.await("ONLINE");
		peer.card(activity, "devicesUnauthorizedRecycler");

		SwipeRefreshLayout pullToRefresh = activity.findViewById(id("devicesUnauthorizedPullToRefresh"));
		pull(pullToRefresh);
		assertTrue(pullToRefresh.isRefreshing());
		assertEquals(2, ShadowToast.shownToastCount());
		Host.idle(3500);
		assertFalse(pullToRefresh.isRefreshing());

		activity.findViewById(id("refreshDevicesButton")).performClick();
		assertEquals(3, ShadowToast.shownToastCount());
	}

	/** The finger drags the list down from its top. */
	private static void pull(View view) {
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y < 1000; y += 30) {
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, 50, 1000, 0));
		Host.draw(view, 1000);
	}

	/** The scan of the app's start begins 2.5 s after its server and ends after two rounds 30 s apart; until then a refresh starts none. */
	private static void awaitScanEnd() throws Exception {
		Field searching = ScanNetworkManager.class.getDeclaredField("isSearching");
		searching.setAccessible(true);
		Host.idle(3000);
		while (searching.getBoolean(ScanNetworkManager.getInstance())) {
			Host.idle(200);
		}
	}
}
