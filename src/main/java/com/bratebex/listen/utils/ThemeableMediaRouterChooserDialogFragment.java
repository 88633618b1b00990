package com.bratebex.listen.utils;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

/**
 * The cast route chooser dialog that ThemeableMediaRouteDialogFactory hands to the media route
 * button. It keeps the library dialog and the theme of the activity that shows it.
 */
public class ThemeableMediaRouterChooserDialogFragment extends MediaRouteChooserDialogFragment {
}
