/*
 * Lists the kinds of rows a page can hold, each paired with a fixed integer code so a kind can be
 * stored or passed as an int and turned back. The codes run from 0 to 34 in declaration order. For
 * every code in that range, fromInt undoes getValue.
 */
package com.bratebex.listen.model;

public enum PageItemType {
    IMAGE(0),
    DESCRIPTION(1),
    SEASONS_TAB(2),
    SPONSOR_BANNER(3),
    AUDIBLE(4),
    DIVIDER(5),
    VIEW_ALL_BUTTON(6),
    LARGE_DIVIDER(7),
    VERY_LARGE_DIVIDER(8),
    LOADING_RELATED(9),
    SIGN_IN_BUTTON(10),
    PROMO_TOP(11),
    LISTEN_LIVE(12),
    STATION(13),
    TITLE(14),
    PROMO_GENERIC(15),
    PROMO_AUDIO(16),
    MESSAGE_STATION(17),
    PLAYLIST(18),
    AD(19),
    AD_NO_BLOCKS(20),
    SHOW_HIGHLIGHTED(21),
    SHOW_HIGHLIGHTED_LIST(22),
    SHOW_HIGHLIGHTED_DIVIDER(23),
    PLAY_BUTTON(24),
    ON_DEMAND(25),
    SHOW(26),
    PROMO_TOP_LIST(27),
    SHOWS(28),
    TITLE_NO_PADDING(29),
    PODCAST(30),
    PODCAST_HIGHLIGHTED(31),
    PODCAST_HIGHLIGHTED_LIST(32),
    LOAD_MORE_BUTTON(33),
    CONTINUE_LISTENING(34);

    /**
     * Kept apart from ordinal(); the codes equal the ordinals now, but reordering or inserting
     * constants would shift ordinal() while getValue() keeps the stored number, provided fromInt
     * is updated to match.
     */
    private final int value;

    PageItemType(int value) {
        this.value = value;
    }

    /**
     * Returns the stored code, which is the number fromInt expects back.
     */
    public int getValue() {
        return value;
    }

    /**
     * Maps a code back to its constant through an explicit switch rather than values()[v], so an
     * out-of-range code returns null instead of throwing. For example, fromInt(21) gives
     * SHOW_HIGHLIGHTED, while fromInt(35) or fromInt(-1) gives null, which callers must check.
     */
    public static PageItemType fromInt(int v) {
        switch (v) {
            case 0:
                return IMAGE;
            case 1:
                return DESCRIPTION;
            case 2:
                return SEASONS_TAB;
            case 3:
                return SPONSOR_BANNER;
            case 4:
                return AUDIBLE;
            case 5:
                return DIVIDER;
            case 6:
                return VIEW_ALL_BUTTON;
            case 7:
                return LARGE_DIVIDER;
            case 8:
                return VERY_LARGE_DIVIDER;
            case 9:
                return LOADING_RELATED;
            case 10:
                return SIGN_IN_BUTTON;
            case 11:
                return PROMO_TOP;
            case 12:
                return LISTEN_LIVE;
            case 13:
                return STATION;
            case 14:
                return TITLE;
            case 15:
                return PROMO_GENERIC;
            case 16:
                return PROMO_AUDIO;
            case 17:
                return MESSAGE_STATION;
            case 18:
                return PLAYLIST;
            case 19:
                return AD;
            case 20:
                return AD_NO_BLOCKS;
            case 21:
                return SHOW_HIGHLIGHTED;
            case 22:
                return SHOW_HIGHLIGHTED_LIST;
            case 23:
                return SHOW_HIGHLIGHTED_DIVIDER;
            case 24:
                return PLAY_BUTTON;
            case 25:
                return ON_DEMAND;
            case 26:
                return SHOW;
            case 27:
                return PROMO_TOP_LIST;
            case 28:
                return SHOWS;
            case 29:
                return TITLE_NO_PADDING;
            case 30:
                return PODCAST;
            case 31:
                return PODCAST_HIGHLIGHTED;
            case 32:
                return PODCAST_HIGHLIGHTED_LIST;
            case 33:
                return LOAD_MORE_BUTTON;
            case 34:
                return CONTINUE_LISTENING;
            default:
                return null;
        }
    }
}
