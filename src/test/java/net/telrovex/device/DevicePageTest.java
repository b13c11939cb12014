package net.telrovex.device;

import static net.telrovex.Host.answer;
import static net.telrovex.Host.dialogMessage;
import static net.telrovex.Host.id;
import static net.telrovex.Host.startMain;
import static net.telrovex.Host.started;
import static net.telrovex.Host.string;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.utils.Utils;

/**
 * In the Essential edition: a trusted device's page and card. One run of
 * the app for the class: the peer is trusted once, each test opens its own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {

	private static PeerProcess peer;
	/** The context the app's managers were started with. */
	private static Application app;
	private static Device device;
	/** The page the app opened when the peer was trusted. */
	private static Intent pageOnTrust;

	@Before
	public void appWithTrustedPeer() throws Exception {
		if (peer == null) {
			peer = new PeerProcess();
			app = RuntimeEnvironment.getApplication();
			MainActivity main = Host.startMain();
			peer.await("ONLINE");
			device = peer.trust(main);
			pageOnTrust = started(main, DeviceActivity.class);
		}
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void theCardOpensTheDevicePage() throws Exception {
		MainActivity main = startMain();
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedName")).performClick();
		Intent intent = started(main, DeviceActivity.class);
		assertEquals(peer.id, intent.getStringExtra("deviceId"));
		DeviceActivity page = open(intent);
		assertEquals(peer.name, texts(page.findViewById(id("titleText"))).replace("|", ""));
		TabLayout tabs = page.findViewById(id("tabs"));
		assertEquals(2, tabs.getTabCount());
		assertEquals(0, tabs.getSelectedTabPosition());

		assertEquals(tabs.getTabCount() - 1, ((TabLayout) peer.page(main).findViewById(id("tabs"))).getSelectedTabPosition());
		DeviceActivity unknown = Host.start(DeviceActivity.class, new Intent(app, DeviceActivity.class).putExtra("deviceId", "no-such-device"));
		assertEquals(View.VISIBLE, unknown.findViewById(id("noDeviceFound")).getVisibility());
	}

	@Test
	public void nameAndFixedIpAreKeptWhenThePageCloses() throws Exception {
		MainActivity main = startMain();
		DeviceActivity page = peer.page(main);
		((EditText) page.findViewById(id("deviceNameText"))).setText("Study PC");
		((EditText) page.findViewById(id("internalIP"))).setText(PeerProcess.IP);
		peer.skip();
		page.findViewById(id("action_device_back")).performClick();

		assertTrue(page.isFinishing());
		peer.awaitRecv("ping");
		assertEquals("Study PC", stored().getEditedName());
		assertEquals(PeerProcess.IP, stored().getInternalIP());
		Host.waitFor(() -> texts(main.findViewById(id("devicesAuthorizedRecycler"))).contains("Study PC"));
		page = settingsPage(main, "Study PC");
		assertEquals(View.VISIBLE, page.findViewById(id("originalNameContainer")).getVisibility());
		assertEquals(peer.name + "|", texts(page.findViewById(id("originalName"))));
		// an empty name gives the device its own name back (the other tests look for it)
		((EditText) page.findViewById(id("deviceNameText"))).setText("");
		page.findViewById(id("action_device_back")).performClick();
		assertEquals(peer.name, Utils.getDeviceName(DeviceManager.getInstance().getAuthorizedDeviceById(peer.id)));
	}

	@Test
	public void sendMyNotificationsNeedsNotificationAccessAndAConfirmation() throws Exception {
		DeviceManager.getInstance().setSendNotifications(peer.id, false);
		DeviceActivity page = peer.page(startMain());
		SwitchCompat send = page.findViewById(id("deviceAuthorizedSendNotifications"));
		send.performClick();
		assertEquals(string("notification_listener_warn"), dialogMessage());
		assertFalse(send.isChecked() || stored().isSendNotifications());

		Settings.Secure.putString(page.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/net.telrovex.notification.NotificationListener");
		send.performClick();
		answer(true);
		assertTrue(send.isChecked() && stored().isSendNotifications());
	}

	@Test
	public void receiveItsNotificationsAfterAConfirmation() throws Exception {
		DeviceManager.getInstance().setReceiveNotifications(peer.id, false);
		DeviceActivity page = peer.page(startMain());
		SwitchCompat receive = page.findViewById(id("deviceAuthorizedReceiveNotifications"));
		receive.performClick();
		answer(false);
		assertFalse(receive.isChecked() || stored().isReceiveNotifications());

		receive.performClick();
		answer(true);
		assertTrue(receive.isChecked() && stored().isReceiveNotifications());
		Host.idle(300);
		assertEquals("Now enable \"Send notifications\" on \"" + peer.name + "\" too", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void itsFilesAreAcceptedWithoutAskingOnceAutoAcceptIsOn() throws Exception {
		DeviceManager.getInstance().setAutoFileIn(peer.id, false);
		DeviceActivity page = peer.page(startMain());
		page.findViewById(id("deviceAuthorizedAutoFileIn")).performClick();
		answer(true);
		assertTrue(stored().isAutoFileIn());

		File file = new File("target/dv-note.txt");
		Files.write(file.toPath(), "auto accepted".getBytes("UTF-8"));
		peer.type("file " + file.getAbsolutePath());
		String offered = peer.await("FILE OFFERED ").split(" ")[2];
		assertEquals("FILE ACCEPTED " + offered, peer.await("FILE ACCEPTED"));
	}

	@Test
	public void proSwitchesAreRevertedWithTheSupportDialogAndTheOthersAreKept() throws Exception {
		DeviceActivity page = peer.page(startMain());
		for (String proOnly : new String[] {"deviceAuthorizedSendStatus", "deviceAuthorizedRemoteControl", "deviceAuthorizedSendClipboard"}) {
			SwitchCompat proSwitch = page.findViewById(id(proOnly));
			proSwitch.performClick();
			assertFalse(proOnly, proSwitch.isChecked());
			assertEquals(string("device_settings_buy_text"), dialogMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertFalse(stored().isSendStatus() || stored().isRemoteControl() || stored().isSendClipboard());
		assertEquals(View.GONE, page.findViewById(id("deviceAuthorizedSendPhoneAndSMSContainer")).getVisibility());

		page.findViewById(id("deviceAuthorizedOpenLink")).performClick();
		answer(true);
		assertTrue(stored().isAutoOpenLink());
		page.findViewById(id("deviceAuthorizedBatteryLevelAlert")).performClick();
		assertEquals(View.VISIBLE, page.findViewById(id("deviceAuthorizedBatteryLevelAlertPanel")).getVisibility());
		((Spinner) page.findViewById(id("deviceAuthorizedBatteryLevelAlertMore"))).setSelection(4);
		Host.idle(200);
		((Spinner) page.findViewById(id("deviceAuthorizedBatteryLevelAlertLess"))).setSelection(6);
		Host.idle(300);
		assertTrue(stored().isBatteryLevelAlert());
		assertEquals(30, stored().getBatteryLevelAlertLess());
		assertEquals(35, stored().getBatteryLevelAlertMore());
	}

	@Test
	public void grantAllOnTrustingEnablesWhatTheEditionAllows() throws Exception {
		DeviceActivity page = open(pageOnTrust);
		Host.waitFor(() -> dialogMessage().startsWith("Enable all the features for this device?"));
		answer(true);
		Device stored = stored();
		assertTrue(stored.isReceiveNotifications() && stored.isAutoFileIn() && stored.isReceivePhoneAndSMS());
		assertFalse(stored.isReceiveClipboard() || stored.isSendClipboard() || stored.isSendStatus() || stored.isRemoteControl() || stored.isSendPhoneAndSMS());
		assertTrue(((SwitchCompat) page.findViewById(id("deviceAuthorizedAutoFileIn"))).isChecked());
	}

	@Test
	public void theCardSendsTheClipboardAfterAConfirmation() throws Exception {
		MainActivity main = startMain();
		View send = peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedSendClipboard"));
		clipboard().clearPrimaryClip();
		send.performClick();
		assertEquals(string("clipboard_is_empty"), ShadowToast.getTextOfLatestToast());

		clipboard().setPrimaryClip(ClipData.newPlainText("", "Shopping list"));
		send.performClick();
		assertEquals("Send your clipboard to \"" + peer.name + "\"?\n\"Shopping list\"", dialogMessage());
		answer(true);
		assertTrue(peer.awaitRecv("clipboard").contains("<text>Shopping+list</text>"));
	}

	@Test
	public void quickActionsShowAndHideAndAreRemembered() throws Exception {
		View card = peer.card(startMain(), "devicesAuthorizedRecycler");
		View actions = card.findViewById(id("deviceAuthorizedActionsPanel"));
		if (actions.getVisibility() == View.VISIBLE) card.findViewById(id("deviceAuthorizedArrowUp")).performClick();
		assertEquals(View.GONE, actions.getVisibility());
		assertFalse(stored().isShowActions());

		card.findViewById(id("deviceAuthorizedArrowDown")).performClick();
		assertEquals(View.VISIBLE, actions.getVisibility());
		assertEquals(View.GONE, card.findViewById(id("deviceAuthorizedArrowDown")).getVisibility());
		assertTrue(stored().isShowActions());
	}

	@Test
	public void remoteInputIsForSale() throws Exception {
		MainActivity main = startMain();
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedRC")).performClick();
		RemoteControlActivity remote = Host.start(RemoteControlActivity.class, started(main, RemoteControlActivity.class));
		assertEquals(string("device_settings_buy_text"), dialogMessage());
		assertEquals(View.GONE, remote.findViewById(id("keyboard")).getVisibility());
		assertEquals(View.VISIBLE, remote.findViewById(id("remoteControlsContainer")).getVisibility());
		peer.skip();
		remote.findViewById(id("volumeUp")).performClick();
		Host.idle(1000);
		assertFalse(peer.has("INPUT s="));
	}

	/** The card's menu "Device" on the card that shows name: the page on its Settings tab. */
	private static DeviceActivity settingsPage(MainActivity main, String name) {
		card(main, name).findViewById(id("deviceAuthorizedDots")).performClick();
		PeerProcess.choose("menuActionDevice");
		return open(started(main, DeviceActivity.class));
	}

	/** The card on the trusted list that shows name. */
	private static View card(MainActivity main, String name) {
		RecyclerView list = main.findViewById(id("devicesAuthorizedRecycler"));
		Host.waitFor(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(name));
		return list.getChildAt(0);
	}

	private static DeviceActivity open(Intent intent) {
		DeviceActivity page = Host.start(DeviceActivity.class, intent);
		Host.waitFor(() -> page.findViewById(id("deviceAuthorizedSendNotifications")) != null);
		Host.idle(200);
		return page;
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/** The peer as the app saved it. */
	private static Device stored() {
		DeviceContainer saved = (DeviceContainer) Serialize.read(DeviceManager.authorizedDevicesFilename, null, app);
		return saved.get().stream().filter(d -> d.getId().equals(peer.id)).findFirst().get();
	}
}
