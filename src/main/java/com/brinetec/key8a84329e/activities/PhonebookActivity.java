/*
 * Lists the contacts of the phonebook state by full name. A tap shows that contact's details in
 * place of the list through the base class's showDetail, so the back key returns to the list. The
 * tapped contact is first stored in the global state, then read back from it before the detail is
 * built. From the detail the user can open the dialer with the mobile number, or a mail app
 * addressed to the contact's e-mail.
 */
package com.brinetec.key8a84329e.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.Configuration.PhonebookState.PhonebookContact;

import java.util.List;

/** The state's contacts; one opens its detail, from which the contact is called or written to */
public class PhonebookActivity extends StateScreenActivity {

	@Override
	protected int getLayout() {
		return R.layout.phonebook;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		final List<PhonebookContact> contacts = ((Configuration.PhonebookState) currentState).contacts;
		ListView list = (ListView) findViewById(R.id.list);
		// With no contacts the list is hidden and the nocontent view shows instead.
		list.setEmptyView(findViewById(R.id.nocontent));
		list.setAdapter(new ArrayAdapter<PhonebookContact>(this, R.layout.phonebookitem, R.id.name, contacts) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter would put each contact's toString into the name view, so that
				// text is overwritten with the full name.
				View item = super.getView(position, convertView, parent);
				((TextView) item.findViewById(R.id.name)).setText(contacts.get(position).fullname);
				return item;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The contact passes through the global state, and the detail is built from what
				// it returns.
				gs.setPhonebookContact(contacts.get(position));
				showContact(gs.getPhonebookContact());
			}
		});
	}

	private void showContact(final PhonebookContact contact) {
		ViewGroup container = (ViewGroup) findViewById(R.id.maincontainer);
		// Inflated against the container for its layout parameters but not attached; showDetail
		// adds it and hides the list.
		View detail = LayoutInflater.from(this).inflate(R.layout.phonebookdetail, container, false);
		((TextView) detail.findViewById(R.id.fullname)).setText(contact.fullname);
		((TextView) detail.findViewById(R.id.position)).setText(contact.position);
		((TextView) detail.findViewById(R.id.company)).setText(contact.company);
		((TextView) detail.findViewById(R.id.mobilephone)).setText(contact.mobilephone);
		((TextView) detail.findViewById(R.id.email)).setText(contact.email);
		((TextView) detail.findViewById(R.id.notes)).setText(contact.notes);
		detail.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The number is URI-encoded so characters such as spaces or '#' survive in the
				// tel: URI. ACTION_DIAL only fills in the dialer and does not place the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(contact.mobilephone))));
			}
		});
		detail.findViewById(R.id.emailpic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// With no app for mailto: links, startActivity throws, and the user gets a
					// short toast instead.
					startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact.email)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(PhonebookActivity.this, R.string.no_email_handler, Toast.LENGTH_SHORT).show();
				}
			}
		});
		showDetail(detail);
	}

}
