package net.telrovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.activity.DeviceActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

/**
 * The other device in a test: the peer stand-in (stubs/peer/Peer.java, README "Stand-ins") started in the
 * peer's network namespace, driven through its standard input, its output lines read back.
 */
public final class PeerProcess {

	/** The stand-in's id without --id: lower than the app's, so the app starts the handshake. */
	public static final String DEFAULT_ID = "0123456789abcdef0123456789abcdef";
	/** The peer's address (stubs/netns.sh). */
	public static final String IP = "192.168.77.2";

	public final String id;
	public final String name;
	private final Process process;
	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
	/** Index of the first line after the last one awaited. */
	private int next;

	/** Starts the peer with the stand-in's options (--id, --name, --version, --accept...) and waits until it listens. */
	public PeerProcess(String... options) throws IOException {
		List<String> list = Arrays.asList(options);
		id = list.contains("--id") ? list.get(list.indexOf("--id") + 1) : DEFAULT_ID;
		name = list.contains("--name") ? list.get(list.indexOf("--name") + 1) : "Test Peer";
		List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", System.getProperty("tvx.ns", "tvx") + "-peer",
				"java", "stubs/peer/Peer.java", "--dir", "target/peer-files"));
		command.addAll(list);
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					System.out.println("PEER> " + line);
					lines.add(line);
				}
			} catch (IOException e) {
				// the peer has stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("LISTENING");
	}

	/** Types one command (README "Stand-ins", or `help`). */
	public void type(String command) throws IOException {
		process.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
	}

	/** The next line, after the last one awaited, that starts with prefix; the app's main looper runs meanwhile. */
	public String await(String prefix) {
		return await(prefix, line -> line.startsWith(prefix));
	}

	/** The next RECV line (a message from the app) that holds the element tag. */
	public String awaitRecv(String tag) {
		return await("RECV <" + tag + ">", line -> line.startsWith("RECV ") && line.contains("<" + tag + ">"));
	}

	/** Whether a line that starts with prefix came after the last one awaited; waits for none. */
	public boolean has(String prefix) {
		synchronized (lines) {
			return lines.subList(next, lines.size()).stream().anyMatch(line -> line.startsWith(prefix));
		}
	}

	/** Forgets the lines so far: the next await looks only at what the peer prints from now on. */
	public void skip() {
		next = lines.size();
	}

	private String await(String what, Predicate<String> match) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			synchronized (lines) {
				for (int i = next; i < lines.size(); i++) {
					if (match.test(lines.get(i))) {
						next = i + 1;
						return lines.get(i);
					}
				}
			}
			assertTrue("the peer did not print " + what, System.currentTimeMillis() < end && process.isAlive());
			Host.idle(20);
		}
	}

	/** Ends the peer (the other device is switched off) and waits until its port is free. */
	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}

	/**
	 * Brings the peer to trusted as the user does: once the app lists it under Other devices, taps its
	 * name there and confirms; returns the trusted device when the peer got &lt;authorized&gt;.
	 */
	public Device trust(Activity activity) {
		Host.waitFor(() -> DeviceManager.getInstance().getUnauthorizedDeviceById(id) != null);
		card(activity, "devicesUnauthorizedRecycler").findViewById(Host.id("deviceUnauthorizedName")).performClick();
		Host.idle(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitRecv("authorized");
		Host.idle(300);
		return DeviceManager.getInstance().getAuthorizedDeviceById(id);
	}

	/** The peer's card on a device list of the screen (the recycler's id name), once it shows. */
	public View card(Activity activity, String recycler) {
		RecyclerView list = activity.findViewById(Host.id(recycler));
		View[] card = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(name)) {
					card[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return card[0];
	}

	/** The trusted card's menu "Device": the peer's page, on its Settings tab. */
	public DeviceActivity page(Activity main) {
		card(main, "devicesAuthorizedRecycler").findViewById(Host.id("deviceAuthorizedDots")).performClick();
		choose("menuActionDevice");
		DeviceActivity page = Host.start(DeviceActivity.class, Host.started(main, DeviceActivity.class));
		Host.waitFor(() -> page.findViewById(Host.id("deviceAuthorizedSendNotifications")) != null);
		Host.idle(200);
		return page;
	}

	/** The texts a view shows, itself and all inside it, joined by "|". */
	public static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	/** Taps the item (its id name) of the popup menu the screen shows last. */
	public static void choose(String item) {
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView menu = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == Host.id(item)) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
				Host.idle(300);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}
}
