/*
 * Lists the app's screens, read as full class names from R.array.activity_000_screens, under
 * titles found by each simple name plus "_activity_title", and starts the tapped one. screens and
 * titles share indexes, so onItemClick maps a list position straight back to its class name.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists every screen named in R.array.activity_000_screens by its
 * AudioNNN_activity_title and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String[] screens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_000);
		screens = getResources().getStringArray(R.array.activity_000_screens);
		String[] titles = new String[screens.length];
		for (int i = 0; i < screens.length; i++) {
			// Keeps the text after the last dot, so "a.b.Audio230288" gives "Audio230288"; with no
			// dot, lastIndexOf gives -1 and the whole name stays.
			String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
			titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
		}
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, screens[position]));
	}
}
