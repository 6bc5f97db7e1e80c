/*
 * Runs the device-facing actions through the state machine and checks what they leave in
 * Robolectric's shadows: started intents, dialogs, saved files, deleted MediaStore rows, sent SMS,
 * notifications and alarms. Answers from other apps are fed back with receiveResult, so each test
 * plays both the request and the reply, and dialogs are answered before the next check.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;

import com.brinetec.key8a84329e.activities.DisplayTextActivity;
import com.brinetec.key8a84329e.activities.FreeLayoutActivity;
import com.brinetec.key8a84329e.model.AudioMng;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.Utils;
import com.brinetec.key8a84329e.services.AppBackgroundService;
import com.paypal.standin.PayPalCheckout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest extends EngineTestBase {
	/**
	 * PayPalCheckout's paid flag is static, so it is reset after every test to keep a paid run
	 * from leaking into the next.
	 */
	@After
	public void unpaid() {
		PayPalCheckout.setPaidForTest(false);
	}

	/**
	 * The sending activity is cast to ControlCapableState, so only screens that implement it can
	 * be passed.
	 */
	private void browse(Activity from, String action) {
		gs.getStateMachine().browse(from, action, (StateMachine.ControlCapableState) from, null, null);
	}

	/**
	 * AudioMng keeps its player in a static field, read through LaunchTest.getStatic: set while
	 * playing and null after stopsound.
	 */
	@Test
	public void playsoundPlaysAConfigurationFileUntilStopsoundAndAMissingFilePlaysNothing() throws Exception {
		FreeLayoutActivity home = home();
		browse(home, "playsound:file:/sounds/welcome.wav");
		assertNotNull(LaunchTest.getStatic(AudioMng.class, "player"));
		browse(home, "stopsound");
		assertNull(LaunchTest.getStatic(AudioMng.class, "player"));
		// The shadow media player is told to throw IOException for that file's data source, so
		// playing it fails and no player is kept.
		org.robolectric.shadows.ShadowMediaPlayer.addException(
				org.robolectric.shadows.util.DataSource.toDataSource(Utils.getAppConfigurationFolder("8a84329e") + "/sounds/none.wav"), new java.io.IOException("missing"));
		browse(home, "playsound:file:/sounds/none.wav");
		assertNull(LaunchTest.getStatic(AudioMng.class, "player"));
	}

	/**
	 * Each recorder request is answered with receiveResult, as the other app would answer it; the
	 * camera and the video recorder first create a MediaStore row and pass it as EXTRA_OUTPUT.
	 */
	@Test
	public void recordersAndCameraSaveTheirResultOrDropTheCapturedRowOnCancel() throws Exception {
		FreeLayoutActivity home = home();
		File recording = new File(home.getCacheDir(), "rec.3gp");
		Files.write(recording.toPath(), "voice".getBytes());
		browse(home, "openvoicerec");
		Intent voice = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, voice.getAction());
		shadowOf(home).receiveResult(voice, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording)));
		// The dialog message is the success text followed by the path of the saved copy, whose
		// bytes must match the recording.
		String message = dialogMessage();
		assertTrue(message.startsWith(home.getString(R.string.audiorecordingsuccess)));
		assertEquals("voice", new String(Files.readAllBytes(new File(message.substring(home.getString(R.string.audiorecordingsuccess).length())).toPath())));

		browse(home, "opencamera");
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri row = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(row.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		// Registering bytes for the row makes it readable, as after a real capture; the later
		// failed capture registers none.
		shadowOf(home.getContentResolver()).registerInputStream(row, new ByteArrayInputStream("jpeg".getBytes()));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(dialogMessage().startsWith(home.getString(R.string.picturerecordingsuccess)));

		browse(home, "openvideorecorder");
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		Uri videoRow = video.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(home).receiveResult(video, Activity.RESULT_CANCELED, null);
		// A cancelled capture deletes the row created for it.
		assertTrue(shadowOf(home.getContentResolver()).getDeletedUris().contains(videoRow));

		browse(home, "opencamera");
		Intent failed = shadowOf(home).getNextStartedActivity();
		shadowOf(home).receiveResult(failed, Activity.RESULT_OK, new Intent());
		// With no bytes behind the row, the capture counts as failed even though the result code
		// is RESULT_OK, and the row is deleted.
		assertEquals(home.getString(R.string.picturerecordingfailure), dialogMessage());
		assertTrue(shadowOf(home.getContentResolver()).getDeletedUris().contains(failed.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
	}

	/**
	 * Keywords such as $[phone] are replaced from the data source item before each intent is
	 * built.
	 */
	@Test
	public void phoneAndWebActionsStartTheirIntentsWithKeywordsReplaced() throws Exception {
		FreeLayoutActivity home = home();
		DataSourceMng.DataSourceItem item = new DataSourceMng.DataSourceItem();
		item.put("name", "Blue mug");
		item.put("phone", "+15550199");
		StateMachine sm = gs.getStateMachine();
		sm.browse(home, "makecall:$[phone]", null, item, null);
		assertEquals(home.getString(R.string.doyouwanttomakecall, "+15550199"), dialogMessage());
		answer(OK);
		// The call waits for the OK answer; the tel: URI then encodes "+" as %2B, while the
		// openurl and showmap URIs below keep their spaces.
		assertEquals("tel:%2B15550199", shadowOf(home).getNextStartedActivity().getData().toString());

		sm.browse(home, "openurl:http://127.0.0.1:8642/pages/info.html?item=$[name]", null, item, null);
		assertEquals("http://127.0.0.1:8642/pages/info.html?item=Blue mug", shadowOf(home).getNextStartedActivity().getData().toString());
		sm.browse(home, "showmap:$[name] shop", null, item, null);
		assertEquals("http://maps.google.com/?q=Blue mug shop", shadowOf(home).getNextStartedActivity().getData().toString());
		sm.browse(home, "share:$[name]:Look at $[name]", null, item, null);
		// share starts a chooser whose EXTRA_INTENT carries the subject and the text from the two
		// parameters.
		Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Blue mug", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Look at Blue mug", share.getStringExtra(Intent.EXTRA_TEXT));

		// The textus state in the configuration sends an SMS to +15550100 once it is confirmed.
		sm.browse(home, "state:textus", null, null, null);
		assertEquals(home.getString(R.string.doyouwanttosendsms, "+15550100"), dialogMessage());
		answer(OK);
		assertEquals("Hello from the sample app", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	/**
	 * The Donate control starts the checkout activity with a price and a merchant; the checkout's
	 * result code and intent are then handed back to the screen, as the finished checkout returns
	 * them.
	 */
	@Test
	public void paypalPaymentFailsUnpaidSucceedsPaidAndNeedsTheMerchantSettings() throws Exception {
		FreeLayoutActivity home = home();
		FreeLayoutActivity actions = open(home, "actions");
		tap(withText(actions.getMainControl().getView(), "Donate"));
		Intent checkout = shadowOf(actions).getNextStartedActivity();
		assertEquals("5.00", checkout.getStringExtra("price"));
		// The merchant extra carries the test account; emptying that account below stops the
		// payment before any checkout starts.
		assertEquals("sandbox@sample.test", checkout.getStringExtra("merchant"));
		PayPalCheckout unpaid = Robolectric.buildActivity(PayPalCheckout.class, checkout).setup().get();
		shadowOf(actions).receiveResult(checkout, shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
		assertEquals(actions.getString(R.string.paypalpaymenterror), dialogMessage());

		PayPalCheckout.setPaidForTest(true);
		tap(withText(actions.getMainControl().getView(), "Donate"));
		checkout = shadowOf(actions).getNextStartedActivity();
		PayPalCheckout paid = Robolectric.buildActivity(PayPalCheckout.class, checkout).setup().get();
		shadowOf(actions).receiveResult(checkout, shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
		assertEquals(actions.getString(R.string.paypalpaymentsuccessinfo), dialogMessage());
		answer(OK);
		DisplayTextActivity thanks = follow(actions);
		assertEquals("thanks", thanks.getIntent().getStringExtra("stateid"));

		gs.getConfiguration().paypal.testPaymentAccount = "";
		tap(withText(actions.getMainControl().getView(), "Donate"));
		assertEquals(actions.getString(R.string.paymentconfigerrorinfo), dialogMessage());
		assertNull(shadowOf(actions).getNextStartedActivity());
	}

	/**
	 * The boot broadcast starts the background service, posts notification 66097 and schedules an
	 * alarm; the service then stops itself on its first start command.
	 */
	@Test
	public void bootStartsTheBackgroundServiceAndTheOffers() throws Exception {
		new BootReceiver().onReceive(gs, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AppBackgroundService.class.getName(), shadowOf(gs).getNextStartedService().getComponent().getClassName());
		NotificationManager nm = (NotificationManager) gs.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(66097));
		assertNotNull(shadowOf((android.app.AlarmManager) gs.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// startCommand(0, 1) passes startId 1, which the service hands to stopSelf.
		AppBackgroundService service = Robolectric.buildService(AppBackgroundService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
