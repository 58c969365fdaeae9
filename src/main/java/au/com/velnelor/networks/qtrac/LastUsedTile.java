/*
 * Remembers the last used tile id under "lastTile" in default shared preferences. The constructor
 * loads it, turning a stored or absent 0 into SITES. Fields are static, so all instances share one
 * value, and each construction reloads it.
 */
package au.com.velnelor.networks.qtrac;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LastUsedTile {
     // define tile ids
	public final static int SITES = 1;
	public final static int SPLICES = 2;
	public final static int MANHOLES = 3;
	public final static int STAFFTRACKING = 4;
	public final static int MESSAGES = 5;
	public final static int WHS = 6;
	public final static int IFMS = 7;
	public final static int ATOM = 8;
	public final static int MARKERS = 9;
	
	private static SharedPreferences m_preferences = null;
	private static int m_lastTile = 0;
	
	public LastUsedTile(Context context) {	
		m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	
		m_lastTile = m_preferences.getInt("lastTile", 0);
		if (m_lastTile == 0)
			m_lastTile = SITES;
	}
	
	public int getLastTile() {
		return m_lastTile;
	}
	
	public void setLastTile(int tileId) {
		// Writes and commits only when the id changes, so repeated selection of the same tile
		// skips storage.
		if (m_lastTile != tileId) {
			m_lastTile = tileId;
			SharedPreferences.Editor editor = m_preferences.edit();
			editor.putInt("lastTile", m_lastTile);
			editor.commit();
		}
	}
}
