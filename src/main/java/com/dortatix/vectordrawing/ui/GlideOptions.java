package com.dortatix.vectordrawing.ui;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options class GlideRequests keeps its defaults in. Glide's processor does not run here, so
 * only the type is written: apply, inherited, copies any RequestOptions into it.
 */
public final class GlideOptions extends RequestOptions {
}
