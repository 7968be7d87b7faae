/*
 * Builds and shows the add-to-playlist dialog and reports the user's choice through
 * ResultListener. Tapping a listed playlist reports only that entry. Either button reports the
 * trimmed text with the button code, and the positive button with a non-empty name then also
 * reports a new entry of that name.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.util.List;

/**
 * The add-to-playlist dialog: the user's playlists to choose from and a field for a new name.
 */
final class Dialogs
{
	interface ResultListener
	{
		void onEntrySelected(AudioEntry entry);

		void onResult(String text, int button);
	}

	private Dialogs()
	{
	}

	/**
	 * A chosen entry goes to onEntrySelected. A button reports the typed text to onResult, and the
	 * positive button with a name also selects a new entry of that name.
	 */
	static AlertDialog showEntryChooser(Context context, final List<AudioEntry> entries, String text, final ResultListener listener)
	{
		final EditText nameField = new EditText(context);
		nameField.setHint(R.string.new_playlist_name);
		nameField.setText(text);

		DialogInterface.OnClickListener buttons = (dialog, which) ->
		{
			// The text is trimmed, so "  Fav " gives "Fav" and a name made only of spaces counts
			// as empty.
			String name = nameField.getText().toString().trim();
			listener.onResult(name, which);
			// The negative button, or the positive button with nothing typed, reports only to
			// onResult.
			if (which == DialogInterface.BUTTON_POSITIVE && name.length() > 0)
			{
				listener.onEntrySelected(new AudioEntry(name));
			}
		};

		return new AlertDialog.Builder(context)
			.setTitle(R.string.add_to_playlist)
			.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries),
				(dialog, which) -> listener.onEntrySelected(entries.get(which)))
			.setView(nameField)
			.setPositiveButton(R.string.new_playlist, buttons)
			.setNegativeButton(android.R.string.cancel, buttons)
			.show();
	}
}
