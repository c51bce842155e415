package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content, shows the toolbar (the theme's action bar) with
 * its title and colours, and takes Up back to the parent screen (the launcher).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen can be opened: one of the classes that
	 * getParentClassNamesArray names exists in the app.
	 */
	public static class ParentChecker {
		public boolean isReachable(AndromoActivity activity, String theme) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					if (parentClass(activity, name) != null)
						return true;
				}
			}
			return false;
		}
	}

	private static Class<?> parentClass(AndromoActivity activity, String name) {
		try {
			return Class.forName(name, false, activity.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Sets the screen's layout; called by onCreate before anything else is looked up. */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen goes back to the screen that opened it on Up; others open their parent. */
	protected abstract boolean isDetailActivity();

	/** True to colour the status bar with the theme's dark primary colour. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own onCreate has run: its views can take the toolbar's colours now.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ContextCompat.getColor(this, R.color.primary), ContextCompat.getColor(this, R.color.toolbar_text));
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Receives the toolbar's background colour and the colour of the text on it. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Ends a screen's onCreateOptionsMenu(Menu), which has filled the menu; every screen passes false. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when an ad that was held back may be loaded. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
			} else {
				for (String name : getParentClassNamesArray()) {
					Class<?> parent = parentClass(this, name);
					if (parent != null) {
						startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
						break;
					}
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
