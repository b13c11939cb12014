package net.telrovex.message;

import static net.telrovex.Host.id;
import static net.telrovex.message.MessageSendTest.element;
import static net.telrovex.message.MessageSendTest.listed;
import static net.telrovex.message.MessageSendTest.row;
import static net.telrovex.message.MessageSendTest.select;
import static net.telrovex.message.MessageSendTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.MyNotification;
import net.telrovex.utils.Constants;

/** The message list: a device's history, selection, delete, forward, copy, share, files, reply. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

	private static PeerProcess peer;
	/** The application of the app's start: the message store keeps its files there. */
	private static Application app;
	private MainActivity activity;

	@Before
	public void trustedPeer() throws Exception {
		if (peer == null) peer = new PeerProcess("--accept");
		if (app == null) app = RuntimeEnvironment.getApplication();
		activity = Host.startMain();
		if (!DeviceManager.getInstance().isAuthorized(peer.id)) {
			peer.await("ONLINE");
			peer.trust(activity);
			// what the switch "accept files" of the device's page does
			DeviceManager.getInstance().setAutoFileIn(peer.id, true);
		}
		((TabLayout) activity.findViewById(id("tabs"))).getTabAt(0).select();
		Host.waitFor(() -> activity.findViewById(id("messageEditorContainerArrowUp")).hasOnClickListeners());
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void aReceivedFileOpensAndShowsItsFolderAndItsSenderIsRepliedTo() throws Exception {
		View row = receiveFile("holiday.txt");
		File saved = new File(MessageManager.getInstance().get().get(MessageManager.getInstance().get().size() - 1).getText());
		assertEquals("holiday", new String(Files.readAllBytes(saved.toPath())));

		row.findViewById(id("fileImageView")).performClick();
		started(activity, Intent.ACTION_VIEW);
		row.findViewById(id("filePathContainer")).performClick();
		assertEquals(saved.getParent(), started(activity, FileBrowserActivity.class.getName()).getStringExtra("path"));

		select(activity, "" + Constants.Devices4Msg.ME.get());
		row.findViewById(id("messageStatusContainer")).performClick();
		Host.idle(300);
		assertEquals(peer.id, ((Device) ((Spinner) activity.findViewById(id("messageDeviceSpinner"))).getSelectedItem()).getId());
		assertTrue(activity.findViewById(id("messageEditText")).hasFocus());
	}

	@Test
	public void selectedMessagesAreCopiedSharedAndDeleted() throws Exception {
		String first = receive("Bring the tent");
		receive("and two chairs");
		row(activity, "Bring the tent").performLongClick();
		assertEquals(View.VISIBLE, activity.findViewById(id("shareMessageButton")).getVisibility());
		assertEquals(Host.string("message_input_forward_hint"), hint());
		row(activity, "and two chairs").performClick();
		assertEquals(View.GONE, activity.findViewById(id("shareMessageButton")).getVisibility());
		assertEquals(Host.string("message_input_forward_multi_hint"), hint());

		activity.findViewById(id("copyMessageButton")).performClick();
		Host.idle(300);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Bring the tent\nand two chairs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(Host.string("message_input_hint"), hint());

		row(activity, "and two chairs").performLongClick();
		activity.findViewById(id("shareMessageButton")).performClick();
		assertEquals("and two chairs", started(activity, Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

		row(activity, "Bring the tent").performLongClick();
		activity.findViewById(id("deleteMessageButton")).performClick();
		yes();
		Host.waitFor(() -> !listed(activity).contains("Bring the tent"));
		assertNull(MessageManager.getInstance().get(first));
		MessageContainer stored = (MessageContainer) Serialize.read(MessageManager.messagesFilename, null, app);
		assertTrue(stored.getMessageList().stream().noneMatch(m -> first.equals(m.getId())));
		assertTrue(listed(activity).contains("and two chairs"));
	}

	@Test
	public void selectedTextsAndFilesAreForwardedToTheChosenDevice() throws Exception {
		select(activity, "" + Constants.Devices4Msg.ME.get());
		((EditText) activity.findViewById(id("messageEditText"))).setText("Gate code 4711");
		activity.findViewById(id("messageSend")).performClick();
		View file = receiveFile("ticket.txt");
		row(activity, "Gate code 4711").performLongClick();
		file.performClick();

		select(activity, peer.id);
		activity.findViewById(id("messageSend")).performClick();
		yes();
		String forwarded = peer.awaitRecv("message");
		assertTrue(forwarded.contains("<text>Gate+code+4711</text>"));
		peer.type("messageReply " + element(forwarded, "id"));
		assertTrue(peer.await("FILE OFFER").endsWith(" ticket.txt"));
		peer.await("FILE COMPLETE");
	}

	@Test
	public void aDevicePageListsItsMessagesAndTheMenusDeleteByKind() throws Exception {
		select(activity, "" + Constants.Devices4Msg.ME.get());
		((EditText) activity.findViewById(id("messageEditText"))).setText("Just for me");
		activity.findViewById(id("messageSend")).performClick();
		receive("Lunch is ready");
		receiveFile("menu.txt");
		// what NotificationReceiverManager does with a notification of the peer shown in the messages (Pro)
		MyNotification notification = new MyNotification();
		notification.setDeviceId(peer.id);
		notification.setDeviceName(peer.name);
		notification.setAppName("Chat");
		notification.setPackageName("org.example.chat");
		notification.setTitle("Anna");
		notification.setExtraText("On my way");
		MessageManager.getInstance().addNotification(notification, false);
		row(activity, "On my way");

		activity.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionDeleteAllNonTextMessages");
		yes();
		Host.waitFor(() -> !listed(activity).contains("menu.txt"));
		assertTrue(MessageManager.getInstance().get().stream().noneMatch(m -> m.isFile() || m.isDirectory()));
		assertTrue(listed(activity).contains("Lunch is ready"));

		ActivityController<DeviceActivity> page = Robolectric.buildActivity(DeviceActivity.class,
				new Intent(activity, DeviceActivity.class).putExtra("deviceId", peer.id)).setup();
		DeviceActivity device = page.get();
		Host.waitFor(() -> device.findViewById(id("messageEditorContainerArrowUp")) != null
				&& device.findViewById(id("messageEditorContainerArrowUp")).hasOnClickListeners());
		row(device, "Lunch is ready");
		row(device, "On my way");
		assertFalse(listed(device).contains("Just for me"));

		device.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionDeleteNotificationsMessages");
		yes();
		Host.waitFor(() -> !listed(device).contains("On my way"));
		assertTrue(listed(device).contains("Lunch is ready"));

		device.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionDeleteAllMessages");
		yes();
		Host.waitFor(() -> !listed(device).contains("Lunch is ready"));
		assertTrue(MessageManager.getInstance().get().stream().noneMatch(m -> peer.id.equals(m.getDeviceId())));
		page.pause().stop().destroy();
		assertEquals("Just for me", MessageManager.getInstance().get().get(MessageManager.getInstance().get().size() - 1).getText());
	}

	/** The peer sends text; returns its id once the list shows it. */
	private String receive(String text) throws Exception {
		peer.type("message " + text);
		String id = element(peer.await("SENT <message>"), "id");
		row(activity, text);
		return id;
	}

	/** The peer sends a file of that name; returns its row once the list shows it. */
	private View receiveFile(String name) throws Exception {
		File file = new File("target/" + name);
		Files.write(file.toPath(), name.substring(0, name.indexOf('.')).getBytes());
		peer.type("file " + file.getAbsolutePath());
		return row(activity, name);
	}

	private String hint() {
		return ((EditText) activity.findViewById(id("messageEditText"))).getHint().toString();
	}

	private static void yes() {
		Host.idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(300);
	}
}
