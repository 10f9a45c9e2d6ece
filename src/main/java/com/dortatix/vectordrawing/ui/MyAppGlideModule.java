/*
 * Registers the app's Glide module, which keeps Glide's default configuration.
 */
package com.dortatix.vectordrawing.ui;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
