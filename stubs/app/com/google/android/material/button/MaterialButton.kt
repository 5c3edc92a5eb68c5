/*
 * Stand-in for a Material Components widget (no reachable registry serves com.google.android.material):
 * a plain subclass of the platform widget.
 */
package com.google.android.material.button

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MaterialButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : Button(ctx, attrs)
