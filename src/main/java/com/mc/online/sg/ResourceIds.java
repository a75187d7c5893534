package com.mc.online.sg;

import com.mc.online.ph.R;

/**
 * Resource ids that the custom views read.
 */
public class ResourceIds {
	public static class StyleableAttrs {
		public static final int[] RoundedImageView = R.styleable.RoundedImageView;
	}
}
