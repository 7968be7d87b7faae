/*
 * Launches a page through Host, then prints its title followed by one line per track row holding
 * the row's title and status text. The host is closed in the finally block even when launching or
 * printing throws.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches the page named by -Dpage (default Audio306492) with Robolectric as
 * the host and prints what its screen shows. Run it with: mvn -B test -Dtest=StartPage
 */
@RunWith(RobolectricTestRunner.class)
public class StartPage
{
	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		try
		{
			AudioActivity page = host.launch(System.getProperty("page", "Audio306492"));
			ListView list = page.findViewById(R.id.track_list);
			System.out.println(page.getTitle());
			for (int i = 0; i < list.getCount(); i++)
			{
				// Each row is built fresh from the adapter with no recycled view, so the text can
				// be read without the ListView being laid out or scrolled.
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + text(row, R.id.track_title) + "  [" + text(row, R.id.track_status) + "]");
			}
		}
		finally
		{
			host.close();
		}
	}
}
