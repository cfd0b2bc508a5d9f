package com.jieli.frahm;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** FM mode: frequency, channels, scan, steps and recording, and a failed stop. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends MainScreenBase {
    /** The app's way in, then the FM tab. */
    private void openFm() {
        open();
        click(R.id.mode_fm);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Rig.run(1000);
    }

    private <T extends View> T view(int id) {
        return a.mFmFragment.getView().findViewById(id);
    }

    private String freq() {
        return ((TextView) view(R.id.fm_freq)).getText().toString();
    }

    /** The channel rows as shown, the marked (current) one in brackets. */
    private List<String> channels() {
        ListView channels = view(R.id.channel_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            View row = channels.getAdapter().getView(i, null, channels);
            String f = ((TextView) row.findViewById(R.id.channel_freq)).getText().toString();
            shown.add(row.findViewById(R.id.channel_state).getVisibility() == View.VISIBLE ? "[" + f + "]" : f);
        }
        return shown;
    }

    private void channel(int position, boolean longPress) {
        ListView channels = view(R.id.channel_list);
        View row = channels.getAdapter().getView(position, null, channels);
        if (longPress) {
            channels.getOnItemLongClickListener().onItemLongClick(channels, row, position, position);
        } else {
            channels.performItemClick(row, position, position);
        }
        Rig.run(1000);
    }

    @Test
    public void fmTunesScansStepsSavesAndRecords() {
        openFm();
        assertEquals("87.5", freq());
        assertEquals(List.of(), channels());
        // Scan all shows "scanning" until stopped.
        click(R.id.search_channel);
        assertEquals(View.VISIBLE, view(R.id.scanning).getVisibility());
        click(R.id.stop_search_channel);
        assertEquals(View.INVISIBLE, view(R.id.scanning).getVisibility());
        // Next finds the next station; save keeps it as a channel, marked as current.
        click(R.id.next);
        assertEquals("91.5", freq());
        click(R.id.save_channel);
        assertEquals(List.of("[91.5]"), channels());
        // A full scan lists both stations and settles on the first.
        click(R.id.search_channel);
        Rig.run(12000);
        assertEquals(View.INVISIBLE, view(R.id.scanning).getVisibility());
        assertEquals(List.of("[91.5]", "101.7"), channels());
        // A tap selects a channel; the play button, prev and next step through them.
        channel(1, false);
        assertEquals("101.7", freq());
        assertEquals(List.of("91.5", "[101.7]"), channels());
        click(R.id.playOrPause);
        assertEquals("91.5", freq());
        click(R.id.prev);
        assertEquals("101.7", freq());
        click(R.id.next);
        assertEquals(List.of("[91.5]", "101.7"), channels());
        // A long press removes a channel.
        channel(0, true);
        assertEquals(List.of("101.7"), channels());
        // Record starts and stops with its "recording" text.
        click(R.id.record);
        assertEquals(View.VISIBLE, view(R.id.recording).getVisibility());
        click(R.id.record);
        assertEquals(View.INVISIBLE, view(R.id.recording).getVisibility());
    }

    /** Busy while scanning and no storage are in MainScreenTest.speakerErrorsShowTheirMessages. */
    @Test
    public void aSecondStopTappedBeforeTheAnswerFails() {
        openFm();
        click(R.id.record);
        a.findViewById(R.id.record).performClick();
        a.findViewById(R.id.record).performClick();
        Rig.run(1000);
        assertEquals(a.getString(R.string.err_record_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.recording).getVisibility());
    }
}
