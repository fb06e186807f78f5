/*
 * Quick settings tile that mirrors and toggles the "main_switch" preference (default on) and keeps
 * MainJob's job chain in step with it. A click flips the preference, redraws the tile, and
 * schedules or cancels the job. Each time the tile starts listening, it re-applies the stored
 * value.
 */
package me.i38.anki;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

public class QuickSwitch extends TileService {

    private void updateTile(boolean active) {
        Log.d("ankilog", "qs setState");
        Tile tile = this.getQsTile();
        // getQsTile can return null, in which case nothing is drawn.
        if (tile != null) {
            tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }
    
    /**
     * Calls scheduleJob only when the pending state differs, because scheduleJob cancels and
     * re-queues the job, which restarts its 60-second wait and shows or hides the window.
     */
    private void syncService(boolean toActive) {
        Log.d("ankilog", "qs checkService");
        boolean isActive = MainJob.isJobScheduled();
        if (!toActive && isActive) MainJob.scheduleJob(false);
        else if (toActive && !isActive) MainJob.scheduleJob(true);
    }
    
    @Override public void onClick() {
        Log.d("ankilog", "qs click");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isActive = prefs.getBoolean("main_switch", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("main_switch", !isActive);
        editor.commit();
        updateTile(!isActive);
        syncService(!isActive);
        // Turning on with an empty queue shows due cards at once instead of waiting for the first
        // job run. Errors there are ignored.
        if (!isActive && FloatCardWindow.getInstance().isQueueEmpty()) {
        	try {
        		MainJob.doJobWork();
        	} catch (Exception e) {
        		// do nothing;
        	}
        }
    }
    
    /**
     * If no job is pending while the preference is on, one is queued when the tile becomes
     * visible, and the reverse when it is off.
     */
    @Override public void onStartListening() {
        Log.d("ankilog", "qs listen");
        super.onStartListening();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isActive = prefs.getBoolean("main_switch", true);
        updateTile(isActive);
        syncService(isActive);
    }
    
}
