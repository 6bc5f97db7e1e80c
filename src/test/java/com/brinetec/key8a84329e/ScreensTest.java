/*
 * Opens single screens of the sample configuration from the home screen and checks what each shows
 * and what its taps start: select-item lists, a picture taken from a list entry, HTML pages and
 * tables, a phonebook with call and mail, a contact form, an RSS feed and a media stream. Each
 * screen is reached through open(home(), id), which browses a state: action and builds the
 * activity it started. Several tests edit the loaded configuration before opening a screen to
 * reach the empty or failing case, and results that depend on the server are polled with waitFor.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinetec.key8a84329e.activities.ContactActivity;
import com.brinetec.key8a84329e.activities.DisplayTextActivity;
import com.brinetec.key8a84329e.activities.MediaStreamActivity;
import com.brinetec.key8a84329e.activities.PhonebookActivity;
import com.brinetec.key8a84329e.activities.RSSStreamActivity;
import com.brinetec.key8a84329e.activities.SelectItemActivity;
import com.brinetec.key8a84329e.activities.ShowHTMLActivity;
import com.brinetec.key8a84329e.activities.TableEntriesActivity;
import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.model.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends EngineTestBase {
	/**
	 * A single key-down event for the back key, shared by the tests.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void selectItemRunsTheChosenEntryAndAnEmptyListSaysSo() throws Exception {
		// The sample "choices" state has three entries; clicking the first starts a text screen.
		SelectItemActivity choices = open(home(), "choices");
		ListView list = choices.findViewById(R.id.categories);
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertTrue(follow(choices) instanceof DisplayTextActivity);

		((Configuration.SelectItemState) gs.getConfiguration().getStateFromId(null, "choices")).items.clear();
		// A screen opened after the configuration's items were cleared shows the nocontent view.
		SelectItemActivity empty = open(home(), "choices");
		assertEquals(View.VISIBLE, empty.findViewById(R.id.nocontent).getVisibility());
	}

	@Test
	public void aPictureTakenFromASelectItemEntryIsSaved() throws Exception {
		// Appended after the three sample entries, so it sits at index 3 in the list.
		Configuration.SelectItemState.Item camera = new Configuration.SelectItemState.Item();
		camera.action = "opencamera";
		((Configuration.SelectItemState) gs.getConfiguration().getStateFromId(null, "choices")).items.add(camera);
		SelectItemActivity choices = open(home(), "choices");
		shadowOf((ListView) choices.findViewById(R.id.categories)).performItemClick(3);
		// The capture intent names in EXTRA_OUTPUT the uri where the picture is expected.
		Intent capture = shadowOf(choices).getNextStartedActivity();
		// Bytes registered for that uri let the activity read a picture back through its content
		// resolver.
		shadowOf(choices.getContentResolver()).registerInputStream(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), new java.io.ByteArrayInputStream("jpeg".getBytes()));
		// Delivers RESULT_OK to the activity as if the camera returned.
		shadowOf(choices).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
		// Only the start is compared, since the message may go on past the success text.
		assertTrue(dialogMessage().startsWith(choices.getString(R.string.picturerecordingsuccess)));
	}

	@Test
	public void showHtmlLoadsItsPageAndTableEntriesShowTheirRows() throws Exception {
		ShowHTMLActivity page = open(home(), "webpage");
		assertEquals("http://127.0.0.1:8642/pages/info.html",
				shadowOf(((MMDCompoundWebView) page.findViewById(R.id.webview)).webView()).getLastLoadedUrl());

		TableEntriesActivity hours = open(home(), "hours");
		assertEquals("We are open", ((TextView) hours.findViewById(R.id.maintext)).getText().toString());
		TableLayout table = hours.findViewById(R.id.table);
		// Two rows are expected; the row at index 1 has three cells, the third holding "13:00".
		assertEquals(2, table.getChildCount());
		TableRow saturday = (TableRow) table.getChildAt(1);
		assertEquals(3, saturday.getChildCount());
		assertEquals("13:00", ((TextView) saturday.getChildAt(2)).getText().toString());
	}

	@Test
	public void aPhonebookContactOpensItsDetailWhichCallsAndWrites() throws Exception {
		PhonebookActivity team = open(home(), "team");
		ListView list = team.findViewById(R.id.list);
		// The adapter builds the row at index 1 so its name field can be read without scrolling.
		assertEquals("Bob Ray", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name)).getText().toString());
		shadowOf(list).performItemClick(0);
		// The click stores the chosen contact in the global state, and the detail is shown inside
		// the same activity.
		assertEquals("Ann Lee", gs.getPhonebookContact().fullname);
		assertEquals("Manager", ((TextView) team.findViewById(R.id.position)).getText().toString());
		tap(team.findViewById(R.id.call));
		Intent call = shadowOf(team).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The "+" of the number is percent-encoded as %2B in the tel: uri.
		assertEquals("tel:%2B15550100", call.getData().toString());
		tap(team.findViewById(R.id.emailpic));
		assertEquals("mailto:ann@sample.test", shadowOf(team).getNextStartedActivity().getData().toString());

		// Back on the detail returns to the list instead of finishing: the list is visible again
		// and the detail views are gone.
		team.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertNull(team.findViewById(R.id.fullname));
		assertFalse(team.isFinishing());
	}

	@Test
	public void contactSendsTheMessageToTheOwnerAndRefusesEmptyFields() throws Exception {
		ContactActivity contact = open(home(), "contact");
		((EditText) contact.findViewById(R.id.inputpseudo)).setText("Zoe");
		((EditText) contact.findViewById(R.id.input)).setText("Do you deliver?");
		// The title is still empty, so the send is refused with a dialog and nothing reaches the
		// server.
		tap(contact.findViewById(R.id.buttonselect));
		assertEquals(contact.getString(R.string.fill_in_all_fields_before_sending), dialogMessage());
		assertTrue(server.messages.isEmpty());

		((EditText) contact.findViewById(R.id.inputtitle)).setText("Delivery");
		tap(contact.findViewById(R.id.buttonselect));
		// The send finishes asynchronously, so the test polls for the confirmation dialog.
		waitFor(() -> dialogMessage().equals(contact.getString(R.string.request_sent_to_app_owner)));
		// The server records each message as name, title, then text.
		assertArrayEquals(new String[] {"Zoe", "Delivery", "Do you deliver?"}, server.messages.get(0));
	}

	@Test
	public void rssStreamListsTheFeedOpensAnItemAndReportsAnUnreadableFeed() throws Exception {
		RSSStreamActivity news = open(home(), "news");
		ListView list = news.findViewById(R.id.list);
		// The adapter is set only once the feed has been read.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// The click stores the second item and shows its description in the web view through
		// loadDataWithBaseURL.
		shadowOf(list).performItemClick(1);
		assertEquals("New opening hours", gs.getStreamItem().title);
		assertEquals("<p>We now open on <b>Saturdays</b>.</p>",
				shadowOf(((MMDCompoundWebView) news.findViewById(R.id.webview)).webView()).getLastLoadDataWithBaseURL().data);

		((Configuration.RSSStreamState) gs.getConfiguration().getStateFromId(null, "news")).url = "http://127.0.0.1:8642/data/missing.rss";
		// Reopened with the feed url pointing at a missing file, the screen adds its error text
		// view.
		RSSStreamActivity broken = open(home(), "news");
		waitFor(() -> broken.findViewById(R.id.rssstreamerrortext) != null);
		assertEquals(broken.getString(R.string.rss_stream_not_read), ((TextView) broken.findViewById(R.id.rssstreamerrortext)).getText().toString());
	}

	@Test
	public void mediaStreamPlaysAndStopsAndReportsAStreamThatCantBeRead() throws Exception {
		MediaStreamActivity radio = open(home(), "radio");
		TextView status = radio.findViewById(R.id.statustext);
		// No idle follows the click, so the status still shows buffering.
		radio.findViewById(R.id.buttonplaypause).performClick();
		assertEquals(radio.getString(R.string.buffering_media), status.getText().toString());
		// Advancing the main looper by a second lets the queued preparation callback run, which
		// turns the status to streaming.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(radio.getString(R.string.media_streaming), status.getText().toString());
		tap(radio.findViewById(R.id.buttonplaypause));
		// A second tap stops playback and clears the status.
		assertEquals("", status.getText().toString());

		// setDataSource on this url now throws, which the next play reports in the status.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8642/files/radio.mp3"), new java.io.IOException("unreadable"));
		tap(radio.findViewById(R.id.buttonplaypause));
		assertEquals(radio.getString(R.string.requested_stream_not_read), status.getText().toString());
	}
}
