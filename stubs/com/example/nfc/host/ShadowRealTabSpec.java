/*
 * Stand-in for the host's part: puts the real TabHost.TabSpec back under Robolectric.
 */
package com.example.nfc.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
