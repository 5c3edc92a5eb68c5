/*
 * Stand-in for a Material Components widget (no reachable registry serves com.google.android.material):
 * a plain subclass of the platform widget.
 */
package com.google.android.material.progressindicator

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** A horizontal bar, as the Material one is. */
class LinearProgressIndicator @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    ProgressBar(ctx, attrs, android.R.attr.progressBarStyleHorizontal)
