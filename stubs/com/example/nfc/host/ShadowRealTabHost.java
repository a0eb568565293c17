/*
 * Stand-in for the host's part: puts the real TabHost back under Robolectric, whose own shadow
 * never starts a tab's activity.
 */
package com.example.nfc.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
