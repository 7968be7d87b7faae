/*
 * Listener bound to one Audio306511 and one AudioItem. A button result may store the entered name
 * in pendingName, which getDialogText later returns. A chosen AudioEntry goes to addToEntry
 * together with the bound item.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Handles name-dialog buttons and loaded entries for one AudioItem in Audio306511.
 */
final class Audio306511ResultListener
  implements Dialogs.ResultListener
{
    final Audio306511 audio;

    final AudioItem item;

    Audio306511ResultListener( Audio306511 audio, AudioItem item )
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult( final String name, final int button_type )
    {
        // A button value that matches none of the three cases does nothing.
        switch ( button_type )
        {
            // The empty negative case ends with its own break, so it never reaches the neutral
            // case's assignment.
            case DialogInterface.BUTTON_NEGATIVE:
            {
            }
            break;

            // POSITIVE falls through to NEUTRAL, so both keep the entered name; NEGATIVE leaves
            // pendingName unchanged.
            case DialogInterface.BUTTON_POSITIVE:
            {
            }
            // break omitted on purpose

            case DialogInterface.BUTTON_NEUTRAL:
            {
                // Overwrites any earlier name, with null if name is null.
                audio.pendingName = name;
            }
            break;
        }
    }

    @Override
    public final void onEntrySelected( AudioEntry entry )
    {
        audio.addToEntry(item, entry);
    }
}
