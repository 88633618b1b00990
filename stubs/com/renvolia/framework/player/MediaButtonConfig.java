/* Stand-in for the app framework's notification buttons: label, action (relative to the app's package, e.g.
   ".action.STOP"), icon and button layout of each, and which of them the compact view shows. */
package com.renvolia.framework.player;

import java.util.ArrayList;
import java.util.List;

public class MediaButtonConfig {

    public static class Button {
        public final String label;
        public final String action;
        public final int drawableRes;
        public final int layoutRes;

        Button(String label, String action, int drawableRes, int layoutRes) {
            this.label = label;
            this.action = action;
            this.drawableRes = drawableRes;
            this.layoutRes = layoutRes;
        }
    }

    private final List<Button> buttons = new ArrayList<>();
    private int[] compactViewButtonIndexes = new int[0];

    public void addButton(String label, String action, int drawableRes, int layoutRes) {
        buttons.add(new Button(label, action, drawableRes, layoutRes));
    }

    public void setCompactViewButtonIndexes(int[] indexes) {
        compactViewButtonIndexes = indexes == null ? new int[0] : indexes.clone();
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public int[] getCompactViewButtonIndexes() {
        return compactViewButtonIndexes;
    }
}
