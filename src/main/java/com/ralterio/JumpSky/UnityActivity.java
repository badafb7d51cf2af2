package com.ralterio.JumpSky;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. It owns the Billing object that the game's scripts use and hands it the
 * purchase results and its own end.
 */
public class UnityActivity extends UnityPlayerActivity {
	public Billing m_classBilling = new Billing();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!m_classBilling.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		m_classBilling.Destroy();
		super.onDestroy();
	}
}
