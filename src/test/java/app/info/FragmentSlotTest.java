/*
 * Tests FragmentSlot's name and selection rules: a name is accepted only while the slot still
 * shows "-", and reset turns a fresh slot's selection into -1 but leaves a selection of 2, while
 * the name returns to "-" both times.
 */
package app.info;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FragmentSlotTest {
    @Test
    public void setName_takesOnlyAnEmptySlot() {
        FragmentSlot slot = new FragmentSlot();
        assertEquals("-", slot.getName());
        slot.setName("first");
        slot.setName("second");
        assertEquals("first", slot.getName());
    }

    @Test
    public void reset_clearsOnlySelectionZero() {
        FragmentSlot slot = new FragmentSlot();
        slot.setName("first");
        slot.reset();
        assertEquals(-1, slot.getSelection());
        assertEquals("-", slot.getName());

        slot.setSelectionAndName(2, "other");
        slot.reset();
        assertEquals(2, slot.getSelection());
        assertEquals("-", slot.getName());
    }
}
