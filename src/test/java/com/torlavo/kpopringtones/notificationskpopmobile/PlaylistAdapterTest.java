/*
 * Exercises PlaylistAdapter inside a real RecyclerView and checks TimeFormatter's minutes:seconds
 * text. A three-track playlist is bound, and the view is measured and laid out at 480 x 800 so
 * that rows exist as children. A click on row 1 and a context menu on row 2 must then reach the
 * two listeners with those indexes. Row 0 must show the second array's title "A" in bold.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	@Test
	public void rowsReportTheirIndexToTheListeners() {
		// Wrapping the application in AppTheme lets the inflated row layout resolve the app
		// theme's attributes.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// expand takes parallel per-track arrays: file names, titles, a third array, then types.
		// Blank types are filled in from the file name, as PlaylistTest shows.
		Playlist playlist = new Playlist.PlaylistExpander("id", "name")
				.expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
						new String[]{"1", "2", "3"}, new String[]{"", "", ""})
				.build();
		// These lists record each index the callbacks receive; they are final so the anonymous
		// listeners can capture them.
		final List<Integer> clicked = new ArrayList<Integer>();
		final List<Integer> menus = new ArrayList<Integer>();
		PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int index) {
				clicked.add(index);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, int index) {
				menus.add(index);
			}
		}, playlist, R.layout.audio_list_row_audio230335);
		RecyclerView recycler = new RecyclerView(context);
		recycler.setLayoutManager(new LinearLayoutManager(context));
		recycler.setAdapter(adapter);
		// The RecyclerView attaches no child rows until it is measured and laid out, so getChildAt
		// would return null without these two calls.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);

		// The list is not scrolled, so child positions equal adapter positions.
		recycler.getChildAt(1).performClick();
		// The test expects the adapter's ContextMenuListener to receive 2, the index of the row
		// that built the menu.
		recycler.getChildAt(2).createContextMenu(new ContextMenuBuilder(context));

		// Comparing the toString output checks both the count and the value, so each listener must
		// fire exactly once.
		assertEquals("[1]", clicked.toString());
		assertEquals("[2]", menus.toString());
		TextView title = (TextView) recycler.getChildAt(0).findViewById(R.id.title);
		assertEquals("A", title.getText().toString());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
	}

	@Test
	public void timesShowWholeMinutesAndSeconds() {
		// Milliseconds are truncated to whole seconds. 999 ms gives 0:00, and 65999 ms is 65 s,
		// shown as 1:05. 3660000 ms is 3660 s, shown as 61:00 because minutes do not roll over
		// into hours.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("61:00", TimeFormatter.format(3660000));
	}
}
