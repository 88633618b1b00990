/*
 * Describes one row of a list page: the PageItemType tag decides which optional payload field
 * matters, and each constructor sets the type plus one payload, leaving the others null. The page
 * managers build ordered lists of these rows. The column field places a row in the left half, the
 * right half or across the full width. The highlightedItems field nests a whole sub-list inside a
 * single row. Equality and hashing cover every field, so two rows match only when type, column and
 * all payloads are equal.
 */
package com.bratebex.listen.model;

import java.util.ArrayList;
import java.util.Objects;

public class PageItem {

    /**
     * Values 0 and 1 are the halves of a two-up row and 2 spans the row; any constructor without a
     * column argument leaves the item at full width.
     */
    public static final int COLUMN_FULL_WIDTH = 2;
    public static final int COLUMN_LEFT = 0;
    public static final int COLUMN_RIGHT = 1;

    public PageItemType type;
    public String title;
    public ShowItem show;
    public AudibleItem audible;
    public ArrayList<Integer> seasonNumbers;

    public String buttonTitle;
    public StationListItem station;
    public int column = COLUMN_FULL_WIDTH;
    public BlockItem block;

    /**
     * Set only by the three-argument list constructor; otherwise it stays null, and equals() and
     * hashCode() treat it like any other null field.
     */
    public ArrayList<PageItem> highlightedItems = null;
    public AudibleOnDemandItem onDemand;

    public PageItem(PageItemType type) {
        this.type = type;
    }

    public PageItem(PageItemType type, AudibleItem audible) {
        this.type = type;
        this.audible = audible;
    }

    public PageItem(PageItemType type, AudibleOnDemandItem onDemand) {
        this.type = type;
        this.onDemand = onDemand;
    }

    public PageItem(PageItemType type, BlockItem block) {
        this.type = type;
        this.block = block;
    }

    public PageItem(PageItemType type, ShowItem show) {
        this.type = type;
        this.show = show;
    }

    /**
     * Only this constructor sets a column; the page managers pass left and right alternately for
     * grid cells and full width for entries inside nested lists.
     */
    public PageItem(PageItemType type, ShowItem show, int column) {
        this.type = type;
        this.show = show;
        this.column = column;
    }

    public PageItem(PageItemType type, StationListItem station) {
        this.type = type;
        this.station = station;
    }

    public PageItem(PageItemType type, String title) {
        this.type = type;
        this.title = title;
    }

    public PageItem(PageItemType type, String title, String buttonTitle) {
        this.type = type;
        this.title = title;
        this.buttonTitle = buttonTitle;
    }

    public PageItem(PageItemType type, ArrayList<Integer> seasonNumbers) {
        this.type = type;
        this.seasonNumbers = seasonNumbers;
    }

    // the boolean only distinguishes this constructor from the season numbers one; its value is not stored
    public PageItem(PageItemType type, ArrayList<PageItem> highlightedItems, boolean isPlaylist) {
        this.type = type;
        this.highlightedItems = highlightedItems;
    }

    @Override
    public String toString() {
        // Prints only the type name, so two items of the same type look alike in logs even when
        // their payloads differ.
        return "PageItemType{" +
                "type=" + type.name() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageItem pageItem = (PageItem) o;
        // Payloads compare through their own equals(), and highlightedItems compares element by
        // element, recursing into the nested PageItems.
        return column == pageItem.column && type == pageItem.type && Objects.equals(title, pageItem.title) && Objects.equals(show, pageItem.show) && Objects.equals(audible, pageItem.audible) && Objects.equals(seasonNumbers, pageItem.seasonNumbers) && Objects.equals(buttonTitle, pageItem.buttonTitle) && Objects.equals(station, pageItem.station) && Objects.equals(block, pageItem.block) && Objects.equals(highlightedItems, pageItem.highlightedItems) && Objects.equals(onDemand, pageItem.onDemand);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals() compares, which keeps the two consistent for
        // hash sets and maps.
        return Objects.hash(type, title, show, audible, seasonNumbers, buttonTitle, station, block, column, highlightedItems, onDemand);
    }
}
