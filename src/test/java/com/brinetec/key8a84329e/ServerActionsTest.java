/*
 * Exercises actions that go through the local app server on port 8642: JSON data-source keywords,
 * push news, form sending with a picture, fallback between servers, login, file opening and
 * download, and configuration updates. Tests drive FreeLayout screens by typing into controls
 * found by identifier and tapping views by their text, then poll with waitFor until the server's
 * recorded forms or emails, a dialog or a started screen show the result. Several tests change the
 * loaded configuration or the server's fields before opening a screen to reach a failing or
 * alternate path.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetec.key8a84329e.activities.DisplayTextActivity;
import com.brinetec.key8a84329e.activities.DynamicListActivity;
import com.brinetec.key8a84329e.activities.FreeLayoutActivity;
import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.AppControl;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.FormManager;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest extends EngineTestBase {
	/**
	 * The control with that identifier is looked up under the screen's main control; its view must
	 * be an EditText.
	 */
	private static void type(FreeLayoutActivity screen, String id, String text) {
		((EditText) FormManager.findIdentifierInTree(screen.getMainControl(), id).getView()).setText(text);
	}

	/**
	 * Taps the view whose text equals the given text exactly; withText fails the test if none
	 * does.
	 */
	private static void select(FreeLayoutActivity screen, String text) {
		tap(withText(screen.getMainControl().getView(), text));
	}

	/** After a successful send, the only row of the list of sent forms that the form opens */
	private static android.view.View listedRow(FreeLayoutActivity form) throws InterruptedException {
		// Waits for the success dialog; answering OK makes the form start the list of sent
		// entries.
		waitFor(() -> latestDialog() != null && dialogMessage().equals(form.getString(R.string.data_successfully_sent)));
		answer(OK);
		DynamicListActivity entries = follow(form);
		// Window focus is reported by hand, and the rows are awaited only after it.
		entries.onWindowFocusChanged(true);
		ListView list = entries.findViewById(R.id.dynlist);
		// Exactly one row is expected, the one just sent.
		waitFor(() -> list.getAdapter().getCount() == 1);
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void jsonItemKeywordsFillTextsAndActions() throws Exception {
		FreeLayoutActivity screen = open(home(), "datasources");
		ControlCT root = screen.getMainControl();
		// withText throws until the text appears, so the lambda turns that into false for waitFor.
		waitFor(() -> { try { withText(root.getView(), "Blue mug - 8.50"); return true; } catch (AssertionError e) { return false; } });
		tap(withText(root.getView(), "Blue mug - 8.50"));
		FreeLayoutActivity product = follow(screen);
		select(product, "Get its leaflet");
		// peek leaves the intent in place for getNextStartedActivity below.
		waitFor(() -> shadowOf(product).peekNextStartedActivity() != null);
		Intent view = shadowOf(product).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent points at a local copy of the file downloaded from the server.
		assertEquals("Leaflet of product p1.\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath())));
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void pushNewsShowsTheLatestNewsUntilTheUserStopsIt() throws Exception {
		FreeLayoutActivity news = open(home(), "pushnews");
		// The news is awaited only after focus is given.
		news.onWindowFocusChanged(true);
		waitFor(() -> { try { withText(news.getMainControl().getView(), "Spring sale: Everything at half price this week."); return true; } catch (AssertionError e) { return false; } });
		// The delete button finishes the screen and stores stopShowingNews as true in the app's
		// shared preferences.
		tap(news.findViewById(R.id.deletebutton));
		assertTrue(news.isFinishing());
		assertTrue(news.getSharedPreferences(Utils.getSharedPrefsKey(news), 0).getBoolean("stopShowingNews", false));
		// Opened again, the hide button also finishes the screen.
		FreeLayoutActivity again = open(home(), "pushnews");
		tap(again.findViewById(R.id.hidebutton));
		assertTrue(again.isFinishing());
	}

	@Test
	public void aFormWithItsPictureIsSentThenListedBackAndSentByEmail() throws Exception {
		FreeLayoutActivity home = home();
		FreeLayoutActivity form = open(home, "feedback");
		type(form, "name", "Zoe");
		type(form, "comment", "Nice shop");
		select(form, "Attach a picture");
		// The first item of the picture dialog starts a chooser for ACTION_GET_CONTENT.
		shadowOf(latestDialog()).clickOnItem(0);
		Intent chooser = shadowOf(form).getNextStartedActivity();
		// The chooser carries the real request in EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picked picture is a file from the app's configuration files.
		Uri picked = Uri.fromFile(new File(Utils.getConfigFileFullPath(form, "/pictures/banner.png")));
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// Once the result arrives, the photo control shows a drawable.
		assertNotNull(((ImageView) FormManager.findIdentifierInTree(form.getMainControl(), "photo").getView()).getDrawable());

		select(form, "Send");
		waitFor(() -> server.forms.containsKey("feedback"));
		org.json.JSONObject sent = server.forms.get("feedback").get(0);
		assertEquals("Zoe", sent.getString("name"));
		assertEquals("Nice shop", sent.getString("comment"));
		assertEquals("mmdrst://f" + server.files.size() + ".jpg", sent.getString("photo"));
		// The listed row joins name and comment as "Zoe: Nice shop".
		assertNotNull(withText(listedRow(form), "Zoe: Nice shop"));

		select(form, "Send by e-mail");
		waitFor(() -> server.emails.size() == 1);
		// The server records each email as recipient, then body; the body carries the form as
		// JSON.
		assertEquals("owner@sample.test", server.emails.get(0)[0]);
		assertTrue(server.emails.get(0)[1].contains("\"name\":\"Zoe\""));
	}

	@Test
	public void untouchedFieldsAreSentEmptyAndListedBackEmpty() throws Exception {
		// A picture bound to the photo field is placed beside the first child of the entries row,
		// inside a new vertical bar, so an empty photo is listed too.
		Configuration.FreeLayoutState.PictureControl photo = new Configuration.FreeLayoutState.PictureControl();
		photo.path = "ds://$[photo]";
		Configuration.FreeLayoutState.Container rows = (Configuration.FreeLayoutState.Container) ((Configuration.DynamicListState) gs.getConfiguration().getStateFromId(null, "entries")).mainControl;
		Configuration.FreeLayoutState.VBarControl row = new Configuration.FreeLayoutState.VBarControl();
		row.children.add(rows.children.get(0));
		row.children.add(photo);
		rows.children.set(0, row);
		// Only the name is typed; comment and photo stay untouched.
		FreeLayoutActivity form = open(home(), "feedback");
		type(form, "name", "Ada");
		select(form, "Send");
		waitFor(() -> server.forms.containsKey("feedback"));
		org.json.JSONObject sent = server.forms.get("feedback").get(0);
		// Untouched fields are sent as empty strings rather than left out.
		assertEquals("", sent.get("comment"));
		assertEquals("", sent.get("photo"));
		// The empty comment lists as "Ada: ".
		assertNotNull(withText(listedRow(form), "Ada: "));
	}

	@Test
	public void aFormGoesToTheSecondServerWhenTheFirstIsDownAndFailsWhenNoneAnswers() throws Exception {
		// The configuration's own server list is changed in place.
		java.util.List<Configuration.Server> servers = gs.getConfiguration().serverList;
		Configuration.Server down = new Configuration.Server();
		down.url = "http://127.0.0.1:1";
		// Put first, so each send tries it before the local server.
		servers.add(0, down);
		FreeLayoutActivity form = open(home(), "feedback");
		type(form, "name", "Ann");
		select(form, "Send");
		// The form still reaches the local server, so sending moved on past the first entry.
		waitFor(() -> server.forms.containsKey("feedback"));

		// Removes the local server, leaving only the first address.
		servers.remove(1);
		select(form, "Send");
		waitFor(() -> dialogMessage().equals(form.getString(R.string.request_could_not_be_sent)));
		// The failing send adds nothing to the server's one recorded form.
		assertEquals(1, server.forms.get("feedback").size());
	}

	@Test
	public void loginOpensTheMembersScreenOnlyWithGoodCredentials() throws Exception {
		FreeLayoutActivity login = open(home(), "login");
		// The server accepts only user "member" with password "secret", as set in EngineTestBase.
		type(login, "user", "member");
		type(login, "password", "wrong");
		select(login, "Log in");
		waitFor(() -> latestDialog() != null && dialogMessage().equals(login.getString(R.string.wrong_login)));
		// A wrong password shows a dialog and starts no screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, "password", "secret");
		select(login, "Log in");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// Good credentials start the "members" state.
		assertEquals("members", follow(login).getIntent().getStringExtra("stateid"));
		// The partner-site login starts a text screen.
		select(login, "Log in with the partner site");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(follow(login) instanceof DisplayTextActivity);
	}

	@Test
	public void openfileOpensAFileAndAFailedDownloadOrABadJsonIsHandled() throws Exception {
		FreeLayoutActivity home = home();
		// openfile: with a file: path starts a view intent for an existing local file, typed from
		// its extension.
		gs.getStateMachine().browse(home, "openfile:file:/docs/guide.txt", home, null, null);
		Intent guide = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertTrue(new File(guide.getData().getPath()).isFile());
		assertEquals("text/plain", guide.getType());

		// A download of a file the server lacks ends in the could-not-send dialog and starts
		// nothing.
		gs.getStateMachine().browse(home, "dlfile:http://127.0.0.1:8642/files/none.txt:1", null, null, null);
		waitFor(() -> latestDialog() != null && dialogMessage().equals(home.getString(R.string.request_could_not_be_sent)));
		assertNull(shadowOf(home).getNextStartedActivity());

		((Configuration.DynamicListState) gs.getConfiguration().getStateFromId(null, "products")).datasource = "json:http://127.0.0.1:8642/data/broken.txt";
		// The products list now reads a file that is not JSON.
		DynamicListActivity products = open(home, "products");
		products.onWindowFocusChanged(true);
		ListView list = products.findViewById(R.id.dynlist);
		// Looper time, real time and a further idle give the background load room to finish; the
		// list must stay empty.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aNewerConfigurationIsOfferedAndAppliedByARestartAndABlockIsKept() throws Exception {
		File updated = File.createTempFile("config", ".xml");
		String sample = new String(Files.readAllBytes(new File("src/main/res/raw/myeappconfig.xml").toPath()));
		// The bundled configuration is copied with version 1 raised to 2 and the home title
		// changed, so the server offers a newer one.
		Files.write(updated.toPath(), sample.replace("version=\"1\"", "version=\"2\"").replace("title=\"Home\"", "title=\"Home 2\"").getBytes());
		server.configuration = updated;
		server.configurationVersion = 2;
		FreeLayoutActivity home = home();
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals(home.getString(R.string.do_you_want_to_update), dialogMessage());
		// Accepting the update restarts at the first splash with version 2 and the new title
		// loaded.
		answer(OK);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(MyeAppMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, Utils.getApplication(home).getConfiguration().version);
		assertEquals("Home 2", Utils.getApplication(home).getConfiguration().getStateFromId(home, "home").title);

		server.blocked = true;
		FreeLayoutActivity next = home();
		// With the server reporting a block, the next launch leaves the app not allowed to run.
		waitFor(() -> !AppControl.allowedToRun(next));
	}
}
