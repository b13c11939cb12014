package net.telrovex.message;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Constants;

/** The user writes to a trusted device from the message screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {

	/** One peer for the whole class: the app keeps it trusted from one test to the next. */
	private static PeerProcess peer;
	private MainActivity activity;

	@Before
	public void trustedPeer() throws Exception {
		if (peer == null) peer = new PeerProcess("--accept");
		activity = Host.startMain();
		if (!DeviceManager.getInstance().isAuthorized(peer.id)) {
			peer.await("ONLINE");
			peer.trust(activity);
		}
		Host.waitFor(() -> activity.findViewById(id("messageEditorContainerArrowUp")).hasOnClickListeners());
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void theCardsMessageButtonOpensTheEditorForThatDevice() throws Exception {
		View editor = activity.findViewById(id("messageEditorContainer"));
		if (editor.getVisibility() == View.VISIBLE) toggleEditor(activity);
		((TabLayout) activity.findViewById(id("tabs"))).getTabAt(1).select();

		peer.card(activity, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedSendMessage")).performClick();
		Host.idle(800);
		assertEquals(0, ((TabLayout) activity.findViewById(id("tabs"))).getSelectedTabPosition());
		assertEquals(View.VISIBLE, editor.getVisibility());
		assertTrue(activity.findViewById(id("messageEditText")).hasFocus());
		assertEquals(peer.id, ((Device) spinner(activity).getSelectedItem()).getId());
	}

	@Test
	public void aTextGoesToTheDeviceAndToAGroupAndShowsDeliveredOnlyWhenAcknowledged() throws Exception {
		select(activity, peer.id);
		String toDevice = send(activity, "Dinner at eight?");
		assertTrue(toDevice.contains("<deviceId>" + myId() + "</deviceId>"));
		assertEquals("", text(activity, "messageEditText"));
		select(activity, "" + Constants.Devices4Msg.AUTH.get());
		String toGroup = send(activity, "Hello everyone");

		assertTrue(texts(row(activity, "Dinner at eight?")).contains(peer.name));
		assertFalse(texts(row(activity, "Hello everyone")).contains(peer.name));
		assertEquals(View.VISIBLE, row(activity, "Hello everyone").findViewById(id("messageReceiversIcon")).getVisibility());
		assertEquals("hourglass_empty_gray", status(row(activity, "Hello everyone")));

		peer.type("messageReply " + element(toGroup, "id"));
		Host.waitFor(() -> "done_gray".equals(status(row(activity, "Hello everyone"))));
		assertEquals("hourglass_empty_gray", status(row(activity, "Dinner at eight?")));
		assertFalse(MessageManager.getInstance().get(element(toDevice, "id")).isSend());
		assertTrue(MessageManager.getInstance().get(element(toGroup, "id")).isSend());
		peer.type("messageReply " + element(toDevice, "id"));
		Host.waitFor(() -> "done_gray".equals(status(row(activity, "Dinner at eight?"))));
	}

	@Test
	public void doneOnTheKeyboardSendsTheTypedText() throws Exception {
		select(activity, peer.id);
		peer.skip();
		EditText field = activity.findViewById(id("messageEditText"));
		field.setText("See you soon");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE); // the soft keyboard's Done: no key event
		assertTrue(peer.awaitRecv("message").contains("<text>See+you+soon</text>"));
		assertEquals("", text(activity, "messageEditText"));
	}

	@Test
	public void aNoteToMeIsKeptAndSentNowhere() throws Exception {
		select(activity, "" + Constants.Devices4Msg.ME.get());
		peer.skip();
		((EditText) activity.findViewById(id("messageEditText"))).setText("buy milk");
		activity.findViewById(id("messageSend")).performClick();
		Host.idle(1000);
		assertTrue(texts(row(activity, "buy milk")).contains("buy milk"));
		assertFalse(peer.has("RECV <message>"));
	}

	@Test
	public void pokesGoFromTheCardAndFromTheMessageScreen() throws Exception {
		peer.card(activity, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedDots")).performClick();
		PeerProcess.choose("menuActionPoke");
		peer.awaitRecv("poke");
		assertEquals("\"" + peer.name + "\" " + Host.string("poke_delivered"), ShadowToast.getTextOfLatestToast());

		select(activity, peer.id);
		activity.findViewById(id("pokeSend")).performClick();
		peer.awaitRecv("poke");
		assertEquals(Host.string("multi_poke_delivered"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEditorStaysHiddenOrShownAcrossLaunches() throws Exception {
		boolean wasShown = activity.findViewById(id("messageEditorContainer")).getVisibility() == View.VISIBLE;
		toggleEditor(activity);
		assertEquals(wasShown, PreferenceManager.getInstance().get().isHideMessageEditorContainer());

		MainActivity again = Host.startMain();
		Host.waitFor(() -> again.findViewById(id("messageEditorContainerArrowUp")).hasOnClickListeners());
		assertEquals(wasShown ? View.GONE : View.VISIBLE, again.findViewById(id("messageEditorContainer")).getVisibility());
		toggleEditor(again);
		assertEquals(wasShown ? View.VISIBLE : View.GONE, again.findViewById(id("messageEditorContainer")).getVisibility());
		assertEquals(!wasShown, PreferenceManager.getInstance().get().isHideMessageEditorContainer());
	}

	/** The user taps the arrow the screen shows: down hides the editor, up shows it; only the other arrow is then shown. */
	private static void toggleEditor(Activity activity) {
		View up = activity.findViewById(id("messageEditorContainerArrowUp"));
		View down = activity.findViewById(id("messageEditorContainerArrowDown"));
		boolean shown = down.getVisibility() == View.VISIBLE;
		assertEquals(shown, up.getVisibility() != View.VISIBLE);
		(shown ? down : up).performClick();
		assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(id("messageEditorContainer")).getVisibility());
		assertEquals(shown ? View.VISIBLE : View.GONE, up.getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, down.getVisibility());
	}

	@Test
	public void aFileIsChosenForTheSelectedDeviceAndItsMessageFollowsTheTransfer() throws Exception {
		select(activity, peer.id);
		activity.findViewById(id("fileSend")).performClick();
		Intent browser = started(activity, FileBrowserActivity.class.getName());
		assertEquals(peer.id, browser.getStringExtra("deviceId"));
		activity.findViewById(id("fileSend")).performLongClick();
		PeerProcess.choose("menuActionSendPhoto");
		assertEquals("photo", started(activity, FilesActivity.class.getName()).getStringExtra("type"));

		// what the chooser does with the file the user picks
		File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		Files.write(notes.toPath(), "shopping list".getBytes());
		FileSenderManager.getInstance().send(notes, List.of(peer.id), 1, 1);
		row(activity, "notes.txt");
		peer.await("FILE COMPLETE");
		Host.waitFor(() -> "done_gray".equals(status(row(activity, "notes.txt"))));
		assertEquals(notes.getAbsolutePath(), MessageManager.getInstance().get().get(MessageManager.getInstance().get().size() - 1).getText());
	}

	private static Spinner spinner(Activity activity) {
		return activity.findViewById(id("messageDeviceSpinner"));
	}

	/** The user picks a device or group in the recipient list. */
	static void select(Activity activity, String deviceId) {
		Spinner spinner = spinner(activity);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (((Device) spinner.getAdapter().getItem(i)).getId().equals(deviceId)) {
				spinner.setSelection(i);
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("no recipient " + deviceId);
	}

	/** The user types text and presses send; returns the message the peer got. */
	private static String send(Activity activity, String text) throws Exception {
		((EditText) activity.findViewById(id("messageEditText"))).setText(text);
		activity.findViewById(id("messageSend")).performClick();
		String got = peer.awaitRecv("message");
		assertTrue(got.contains("<text>" + text.replace(' ', '+').replace("?", "%3F") + "</text>"));
		return got;
	}

	/** The row of the message list that shows text, once it shows, scrolled to. */
	static View row(Activity activity, String text) {
		RecyclerView list = activity.findViewById(id("messagesRecycler"));
		View[] row = new View[1];
		Host.waitFor(() -> {
			List<String> rows = rows(activity);
			for (int position = 0; position < rows.size() && row[0] == null; position++) {
				if (!rows.get(position).contains(text)) continue;
				list.scrollToPosition(position);
				Host.idle(50);
				for (int i = 0; i < list.getChildCount(); i++) {
					if (texts(list.getChildAt(i)).contains(text)) row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** The texts of the message list, every row, shown or scrolled away. */
	static String listed(Activity activity) {
		return String.join("\n", rows(activity));
	}

	@SuppressWarnings("unchecked")
	private static List<String> rows(Activity activity) {
		RecyclerView list = activity.findViewById(id("messagesRecycler"));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows.add(texts(holder.itemView));
		}
		return rows;
	}

	/** The next activity the screen started that is the named class or has the named action (the one a chooser offers). */
	static Intent started(Activity activity, String classOrAction) {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (classOrAction.equals(intent.getAction()) || intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName())) return intent;
		}
		throw new AssertionError("not started: " + classOrAction);
	}

	/** The name of the drawable a row shows as its delivery status. */
	static String status(View row) {
		int drawable = shadowOf(((ImageView) row.findViewById(id("sendStatus"))).getDrawable()).getCreatedFromResId();
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(drawable);
	}

	private static String text(Activity activity, String idName) {
		return ((EditText) activity.findViewById(id(idName))).getText().toString();
	}

	static String element(String xml, String tag) {
		return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
	}

	private static String myId() {
		return net.telrovex.device.MyDeviceManager.getInstance().get().getId();
	}
}
