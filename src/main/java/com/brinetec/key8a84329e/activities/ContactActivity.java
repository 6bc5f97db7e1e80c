/*
 * Lets the user send a pseudonym, a title and a message to the servers listed in the
 * configuration. The screen's state supplies the hint for the message box. The send button checks
 * that all three fields are filled and that the network is up, and only then runs SendMessageTask
 * off the main thread. The task builds one GET query per server, and its boolean result decides,
 * back on the main thread, whether the message box is cleared and which dialog appears.
 */
package com.brinetec.key8a84329e.activities;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.Utils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

/** A message for the application's owner, sent through the configured servers */
public class ContactActivity extends StateScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.contact;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		((EditText) findViewById(R.id.input)).setHint(((Configuration.ContactState) currentState).text);
		findViewById(R.id.buttonselect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pseudo = ((EditText) findViewById(R.id.inputpseudo)).getText().toString().trim();
				String title = ((EditText) findViewById(R.id.inputtitle)).getText().toString().trim();
				String message = ((EditText) findViewById(R.id.input)).getText().toString().trim();
				// Fields are trimmed first, so a field holding only spaces counts as missing and
				// no request is made.
				if (pseudo.equals("") || title.equals("") || message.equals(""))
					showResult(R.string.missing_fields, R.string.fill_in_all_fields_before_sending);
				else if (!Utils.isNetworkAvailable(ContactActivity.this))
					showResult(R.string.conn_warning, R.string.no_conn_msg_cannot_be_sent);
				else
					new SendMessageTask().execute(pseudo, title, message);
			}
		});
	}

	/**
	 * Both arguments are string resource ids, and the OK button only closes the dialog.
	 */
	private void showResult(int title, int message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/** Tries the servers in order; the first answer counts */
	private class SendMessageTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Each field is URL-encoded as UTF-8, so spaces, '&' or '=' in user text cannot break the
		 * query apart. A null download moves on to the next server. The first non-null reply ends
		 * the loop, and it counts as sent only if its text begins with "success".
		 */
		protected Boolean doInBackground(String... fields) {
			for (Configuration.Server server : config.serverList) {
				try {
					ByteArrayOutputStream baos = Utils.getRemoteUTF8File(server.url + "/remoting/sendmessage.php?account="
							+ getString(R.string.account) + "&appkey=" + getString(R.string.app_key)
							+ "&deviceID=" + Utils.getDeviceId(ContactActivity.this)
							+ "&pseudo=" + URLEncoder.encode(fields[0], "UTF-8") + "&title=" + URLEncoder.encode(fields[1], "UTF-8")
							+ "&message=" + URLEncoder.encode(fields[2], "UTF-8"));
					if (baos != null)
						return baos.toString().startsWith("success");
				} catch (java.io.UnsupportedEncodingException e) {
					// An encoding failure ends the whole loop with false instead of trying the
					// remaining servers.
					return false;
				}
			}
			// Reached when the server list is empty or every server gave a null download.
			return false;
		}

		protected void onPostExecute(Boolean sent) {
			// Only the message box is cleared on success, so the pseudonym and title stay filled
			// for another message.
			if (sent) {
				((EditText) findViewById(R.id.input)).setText("");
				showResult(R.string.request_sent, R.string.request_sent_to_app_owner);
			} else {
				showResult(R.string.something_happened, R.string.request_could_not_be_sent);
			}
		}
	}
}
