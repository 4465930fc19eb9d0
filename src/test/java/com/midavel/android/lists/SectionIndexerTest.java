/*
 * Checks how the section indexer turns items, each with an optional section, into section titles,
 * start positions and lookups by position, and that clear empties it.
 */
package com.midavel.android.lists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SectionIndexerTest {
    /**
     * Every item has the same title; only the section tells them apart, and Option.option turns a
     * null section into none.
     */
    private static ListItem item(ListSection section) {
        ListItem item = new ListItem(new Category(""), "item");
        item.setSection(Option.option(section));
        return item;
    }

    @Test
    public void sectionsStartWhereTheSectionChanges() {
        ListSection a = new ListSection("A"), b = new ListSection("B"), c = new ListSection("C");
        List<ListItem> items = new ArrayList<>();
        items.add(item(a));
        items.add(item(a));
        items.add(item(b));
        items.add(item(null));
        items.add(item(c));
        SectionIndexer indexer = new SectionIndexer();
        indexer.index(items);

        // The sections lie as A at 0–1, B at 2, a sectionless item at 3 and C at 4, so section 1
        // (B) starts at position 2.
        assertArrayEquals(new Object[]{"A", "B", "C"}, indexer.getSections());
        assertEquals(2, indexer.getPositionForSection(1));
        // Asking for section 9 when there are only three gives the start of the last section, 4,
        // instead of failing.
        assertEquals(4, indexer.getPositionForSection(9));
        // An item without a section belongs to the section before it.
        assertEquals(1, indexer.getSectionForPosition(3));
        assertTrue(indexer.isSectionStartAt(0) && indexer.isSectionStartAt(2) && indexer.isSectionStartAt(4));
        assertFalse(indexer.isSectionStartAt(1) || indexer.isSectionStartAt(3));

        // After clear, getSections is empty and no position counts as a section start.
        indexer.clear();
        assertEquals(0, indexer.getSections().length);
        assertFalse(indexer.isSectionStartAt(0));
    }
}
