/*
 * Checks SelectionController. It tracks selected positions and pushes selection mode and checked
 * state to registered rows. Selection changes happen only while selection mode is on, and a
 * selection survives leaving the mode. SelectionActionCallback clears the selection when an action
 * mode starts and turns the mode off when it ends. Row records what the controller pushes to it.
 */
package com.dralero.wila.adapter.selection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectionControllerTest {

    /** A row at a fixed position that records what the controller tells it. */
    private static class Row implements Selectable {
        final int position;
        boolean mode;
        boolean checked;

        Row(int position) {
            this.position = position;
        }

        @Override public void setSelectionMode(boolean selectionMode) { mode = selectionMode; }
        @Override public void setChecked(boolean checked) { this.checked = checked; }
        @Override public int getAdapterPosition() { return position; }
        /**
         * The -1 id matches the -1 passed with each position in these tests.
         */
        @Override public long getItemId() { return -1; }
    }

    @Test
    public void togglesOnlyInSelectionModeAndListsPositionsInOrder() {
        SelectionController controller = new SelectionController();
        // Outside selection mode a toggle returns false and nothing is stored.
        assertFalse(controller.toggleSelection(2, -1));
        assertEquals(Collections.emptyList(), controller.getSelectedPositions());

        controller.setSelectionMode(true);
        assertTrue(controller.toggleSelection(5, -1));
        assertTrue(controller.toggleSelection(2, -1));
        assertTrue(controller.toggleSelection(3, -1));
        // Toggling 3 twice removes it again. The list comes back in ascending order (2, 5), not in
        // the order 5 and 2 were added.
        assertTrue(controller.toggleSelection(3, -1));
        assertEquals(Arrays.asList(2, 5), controller.getSelectedPositions());

        controller.clearSelection();
        assertEquals(Collections.emptyList(), controller.getSelectedPositions());
    }

    @Test
    public void registeredRowsFollowModeAndCheckedState() {
        SelectionController controller = new SelectionController();
        Row first = new Row(1);
        Row second = new Row(2);
        // Registering ties each row to its position and id, so later mode and selection changes
        // are pushed to it.
        controller.registerHolder(first, 1, -1);
        controller.registerHolder(second, 2, -1);

        controller.setSelectionMode(true);
        controller.setSelected(first, true);
        assertTrue(first.mode && first.checked);
        // Turning the mode on sets it on every registered row, but only the row selected directly
        // is checked.
        assertTrue(second.mode && !second.checked);
        assertTrue(controller.toggleHolder(second));
        assertTrue(second.checked);

        controller.setSelectionMode(false);
        // Leaving the mode turns it off on the rows but keeps the checked state and the stored
        // selection. A toggle on a row then does nothing and returns false.
        assertFalse(first.mode);
        assertTrue(first.checked);
        assertFalse(controller.toggleHolder(first));
        assertTrue(controller.isSelected(1, -1));
    }

    @Test
    public void theActionModeStartsWithAClearSelectionAndKeepsItAfterwards() {
        SelectionController controller = new SelectionController();
        controller.setSelectionMode(true);
        controller.toggleSelection(4, -1);
        SelectionActionCallback callback = new SelectionActionCallback(controller) {
            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, android.view.MenuItem item) {
                return false;
            }
        };

        // Starting the action mode turns selection mode on and drops the earlier selection of 4.
        callback.onCreateActionMode(null, null);
        assertTrue(controller.isSelectionMode());
        assertEquals(Collections.emptyList(), controller.getSelectedPositions());
        controller.toggleSelection(1, -1);
        // Ending the action mode turns selection mode off but keeps the 1 selected during it.
        callback.onDestroyActionMode(null);
        assertFalse(controller.isSelectionMode());
        assertEquals(Collections.singletonList(1), controller.getSelectedPositions());
    }
}
