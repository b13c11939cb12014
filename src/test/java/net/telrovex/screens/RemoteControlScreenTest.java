package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.utils.Constants;

/** Pro edition: the remote control of a PC, with its touchpad, keyboard and keypad. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class RemoteControlScreenTest {

	@Test
	public void remoteControlOpensTouchpadKeyboardAndKeypad() throws Exception {
		MainActivity main = Host.startMain();
		Screens.trustPeer().setDeviceType(Constants.DeviceTypes.W_P.get());

		main.findViewById(id("remoteControlContainer")).performClick();
		RemoteControlActivity remote = Screens.next(RemoteControlActivity.class, main);
		assertEquals("Tablet", ((TextView) remote.findViewById(id("selectedDeviceName"))).getText().toString());
		assertEquals(View.VISIBLE, remote.findViewById(id("touchPadContainer")).getVisibility());
		assertTrue(remote.findViewById(id("mousePad")).isShown());

		remote.findViewById(id("keyboard")).performClick();
		Host.idle(100);
		assertEquals(View.VISIBLE, remote.findViewById(id("textContainer")).getVisibility());
		assertTrue(remote.findViewById(id("rcInputText")).hasFocus());

		remote.findViewById(id("remoteControls")).performClick();
		Host.idle(100);
		assertEquals(View.GONE, remote.findViewById(id("touchPadContainer")).getVisibility());
		assertEquals(View.VISIBLE, remote.findViewById(id("remoteControlsContainer")).getVisibility());
		assertTrue(remote.findViewById(id("key5")).hasOnClickListeners());
		assertTrue(remote.findViewById(id("volumeUp")).hasOnClickListeners());

		remote.findViewById(id("touchPad")).performClick();
		Host.idle(100);
		assertEquals(View.VISIBLE, remote.findViewById(id("touchPadContainer")).getVisibility());

		Screens.assertNoAppErrors();
	}
}
