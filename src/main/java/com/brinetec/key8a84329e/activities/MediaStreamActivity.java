/*
 * Streams the URL of the screen's state through a MediaPlayer, started and stopped by one button.
 * A null player means stopped: the click handler either creates a new player or releases the
 * current one, and the status text and button icon follow each change. Preparation is
 * asynchronous, so playback begins only in the prepared callback.
 */
package com.brinetec.key8a84329e.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;

/** Plays the state's stream; the button starts and stops it */
public class MediaStreamActivity extends StateScreenActivity {
	/**
	 * Null whenever nothing plays or buffers; start and stop keep it so, and the toggle tests it.
	 */
	private MediaPlayer player;
	private TextView status;
	private ImageButton playStop;

	@Override
	protected int getLayout() {
		return R.layout.mediastream;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		status = (TextView) findViewById(R.id.statustext);
		playStop = (ImageButton) findViewById(R.id.buttonplaypause);
		playStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (player == null)
					start();
				else
					stop(0);
			}
		});
	}

	private void start() {
		player = new MediaPlayer();
		status.setText(R.string.buffering_media);
		playStop.setImageResource(R.drawable.stop);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				status.setText(R.string.media_streaming);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so the player does not also report
				// completion.
				stop(R.string.streaming_error);
				return true;
			}
		});
		try {
			player.setDataSource(((Configuration.MediaStreamState) currentState).url);
			player.prepareAsync();
		} catch (Exception e) {
			// Covers an unusable URL from setDataSource or a failing prepareAsync; stop releases
			// the player created above.
			stop(R.string.requested_stream_not_read);
		}
	}

	/** Stops the stream, showing the status text (none for 0) */
	private void stop(int statusText) {
		if (player != null) {
			player.release();
			player = null;
		}
		// 0 is no valid resource id, so it stands for an empty status text.
		status.setText(statusText == 0 ? "" : getString(statusText));
		playStop.setImageResource(R.drawable.play);
	}

	@Override
	public void onDestroy() {
		// Frees the player if the screen closes while a stream is still playing or buffering.
		if (player != null)
			player.release();
		super.onDestroy();
	}
}
