package com.bratebex.listen.view;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops an image to a circle: Glide's own CircleCrop, under the name the adapters use.
 */
public class GlideCircleTransformation extends CircleCrop {
}
