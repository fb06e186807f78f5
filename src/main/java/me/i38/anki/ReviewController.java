/*
 * Plays a card's audio clips one after another through a single shared MediaPlayer. play resets
 * the player, remembers the card, takes its next clip and prepares it asynchronously. onPrepared
 * starts playback, and onCompletion calls play with no card, so the remembered card keeps
 * supplying clips until nextAudio returns null.
 */
package me.i38.anki;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class ReviewController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	public static ReviewController instance;
	private MediaPlayer mediaplayer;
	private Card currentCard;
	private ReviewController() {
		this.mediaplayer = new MediaPlayer();
		mediaplayer.setOnCompletionListener(this);
		mediaplayer.setOnPreparedListener(this);
	}
	public synchronized static ReviewController getInstance () {
		if (instance == null) {
			instance = new ReviewController();
		}
		return instance;
	}
	public void play(Card card, boolean reset) {
		resetPlayer();
		if (card == null) {
			card = this.currentCard;
		} else {
			this.currentCard = card;
		}
		if (card != null) {
			Uri uri = card.nextAudio(reset);
			if (uri != null) {
				try {
					mediaplayer.setDataSource(MainApplication.getContext(), uri);
					mediaplayer.prepareAsync();
				} catch (Exception e) {
					Log.i("ankilog", "play sound fail:" + uri);
				}
			}
		}
	}
	public void onCompletion(MediaPlayer player) {
		// Continues with the remembered card's next clip, without starting its list again.
		play(null, false);
	}
	
	public void resetPlayer() {
		try {
			mediaplayer.reset();
		} catch (Exception e) {
			
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		try {
			player.start();
		} catch (Exception e) {
			
		}
		
	}
}
