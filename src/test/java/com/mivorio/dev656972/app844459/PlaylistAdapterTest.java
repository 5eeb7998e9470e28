/*
 * Robolectric tests that wrap a three-track playlist (an asset, a remote file and a live stream,
 * with index 0 current) in a PlaylistAdapter and lay it out in a real RecyclerView to inspect the
 * bound rows. The adapter gets two listeners that write into the test's own fields: one records
 * tapped positions and the other adds a menu entry in group 4. The tests check row text and the
 * activated mark, the set of context-menu group ids for each kind of row, and that a tap passes
 * the row's position to the listener.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test and holds only that test's taps.
     */
    private final List<Integer> clicked = new ArrayList<>();

    /** Listeners under the names 48 and 52 use, as a screen would implement them. */
    private final PlaylistAdapter.ItemClickListener click = new PlaylistAdapter.ItemClickListener() {
        @Override
        public void itemClicked(int position) {
            clicked.add(position);
        }
    };
    private final PlaylistAdapter.ItemMenuListener menuListener = new PlaylistAdapter.ItemMenuListener() {
        @Override
        public void onTrackContextMenu(ContextMenu menu, int position) {
            // The item id is the row position, which menuGroups requires of every entry, and group
            // 4 is why 4 appears in each expected set of groups.
            menu.add(4, position, 0, "Share");
        }
    };

    private PlaylistAdapter adapter() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio414448/playlist_844459_656972_414448";
        Playlist pl = expander.addTracks(
                new String[] {"a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
                new String[] {"asset", "file", "stream"}).build();
        // Making index 0 current is what makes the first row, and only that one, come out
        // activated.
        pl.setCurrentIndex(0);
        return new PlaylistAdapter(context, click, menuListener, pl, R.layout.audio_list_row_audio414448);
    }

    /** The row at a position, laid out in a RecyclerView as a screen shows it. */
    private RecyclerView.ViewHolder row(PlaylistAdapter adapter, int position) {
        // Each call builds a new RecyclerView, so two calls on one adapter give holders from two
        // separate recyclers.
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        // findViewHolderForAdapterPosition finds only holders that were bound during layout, so
        // without an exact measure and a layout pass it returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    private TreeSet<Integer> menuGroups(PlaylistAdapter adapter, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        // createContextMenu asks the row's context-menu listener to fill the menu, which is where
        // the adapter's entries and the screen listener's entry come from.
        row(adapter, position).itemView.createContextMenu(menu);
        TreeSet<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry must carry the row position as its item id; the group ids go into a
            // sorted set, so duplicates and order do not affect the comparison.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        PlaylistAdapter adapter = adapter();
        assertEquals(3, adapter.getItemCount());
        RecyclerView.ViewHolder first = row(adapter, 0), second = row(adapter, 1);
        assertEquals("A", ((TextView) first.itemView.findViewById(R.id.row_title)).getText().toString());
        assertEquals("b", ((TextView) second.itemView.findViewById(R.id.row_description)).getText().toString());
        assertTrue(first.itemView.isActivated());
        assertFalse(second.itemView.isActivated());
        // getItem returns a plain object, so it is cast to AudioItem to read the title of the
        // second track.
        assertEquals("B", ((AudioItem) adapter.getItem(1)).title);
        // A null playlist gives a count of zero rather than an exception.
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void contextMenuOffersTheEntriesThatActOnTheRow() {
        // Each row kind is compared against its full set of group ids, so an entry added to or
        // dropped from any row fails the test.
        PlaylistAdapter adapter = adapter();
        // The current asset track: the screen's share entry, info, play, pause, stop, reset.
        assertEquals(new TreeSet<>(List.of(4, 6, 14, 16, 17, 18)), menuGroups(adapter, 0));
        // A remote file: the download entries and reset, no pause or stop.
        assertEquals(new TreeSet<>(List.of(4, 6, 11, 12, 13, 14, 18, 19)), menuGroups(adapter, 1));
        // A live stream is never downloaded.
        assertEquals(new TreeSet<>(List.of(4, 6, 14)), menuGroups(adapter, 2));
    }

    @Test
    public void tapReachesTheListenerWithThePosition() {
        // performClick runs the row's click listener; the listener must receive only the position
        // 2, once.
        row(adapter(), 2).itemView.performClick();
        assertEquals(List.of(2), clicked);
    }
}
