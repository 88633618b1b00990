/*
 * Holds one promotional content block read by Gson, with some JSON names mapped onto Java fields,
 * and derives display values from it. It picks a page row type and a drawable from the block type,
 * a preferred image URL, and button URLs and texts by position. Equality covers only title,
 * subtitle and url and matches hashCode, so blocks that differ only in other fields compare equal.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

public class BlockItem {

    public static class ImagesItem {
        public ArrayList<BlockImageItem> data;
    }

    public static class ButtonsItem {
        public ArrayList<BlockButtonItem> data;
    }

    /**
     * Positions in buttons.data for getButtonUrl and getButtonText.
     */
    public static final int BUTTON1_IDX = 0;
    public static final int BUTTON2_IDX = 1;

    public String type;
    public String title;
    public String slug;
    public String subtitle;
    @SerializedName("published_at")
    public String publishedAt;
    @SerializedName("expires_at")
    public String expiresAt;
    @SerializedName("highlighted_until")
    public String highlightedUntil;
    @SerializedName("application_id")
    public String applicationId;
    public String status;
    public String url;

    /**
     * Starts false; BlocksFeed leaves blocks with this set out of the highlighted list.
     */
    public boolean closed = false;

    public ImagesItem images;
    public ButtonsItem buttons;

    public BlockItem() {
    }

    @Override
    public String toString() {
        return "BlockItem{" + "title='" + title + '\'' + ", type='" + type + '\'' + '}';
    }

    public PageItemType getType() {
        // type must be non-null. Any type containing "episode" or "listenagain" counts as audio,
        // and every other type counts as generic.
        if (type.contains("episode") || type.contains("listenagain")) {
            return PageItemType.PROMO_AUDIO;
        } else {
            return PageItemType.PROMO_GENERIC;
        }
    }

    public String getImageUrl() {
        String imageUrl = null;
        if (images != null && images.data != null && images.data.size() > 0) {
            for (BlockImageItem i : images.data) {
                // The first image serves as a fallback, then each "feed" image replaces it, so the
                // last feed image wins. Image types [highlighted, feed, feed] give the third URL,
                // and a list with no feed image gives the first URL.
                if (imageUrl == null || i.type.equals("feed")) {
                    imageUrl = i.url;
                }
            }
        }
        return imageUrl;
    }

    public String getHighlightedImageUrl() {
        String imageUrl = null;
        if (images != null && images.data != null && images.data.size() > 0) {
            for (BlockImageItem i : images.data) {
                // Same pick as getImageUrl, but with "highlighted" images preferred.
                if (imageUrl == null || i.type.equals("highlighted")) {
                    imageUrl = i.url;
                }
            }
        }
        return imageUrl;
    }

    public String getButtonUrl(int idx) {
        // An index past the end of the list, or a missing button list, gives null.
        if (buttons != null && buttons.data != null && buttons.data.size() > idx) {
            return buttons.data.get(idx).url;
        }
        return null;
    }

    public String getButtonText(int idx) {
        if (buttons != null && buttons.data != null && buttons.data.size() > idx) {
            return buttons.data.get(idx).text;
        }
        return null;
    }

    public String getInfoText() {
        if (subtitle != null) {
            return subtitle.trim();
        }
        return null;
    }

    public int getTypeImageResId() {
        // Types not matched here, audio types included, get the audio drawable.
        if (type.equals("video"))
            return R.drawable.video;
        else if (type.equals("news"))
            return R.drawable.news;
        else if (type.equals("competition"))
            return R.drawable.competition;
        else if (type.equals("tickets"))
            return R.drawable.tickets;
        else if (type.equals("offer"))
            return R.drawable.offer;
        else if (type.equals("coming_up"))
            return R.drawable.coming_up;
        else
            return R.drawable.audio;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BlockItem blockItem = (BlockItem) o;
        // Two blocks are equal when their title, subtitle and url each match, with a null matching
        // only a null.
        return (
            !Objects.equals(title, blockItem.title) ||
            !Objects.equals(subtitle, blockItem.subtitle) ||
            !Objects.equals(url, blockItem.url)
            ) ? false : true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, subtitle, url);
    }
}
