/*
 * Stand-in for the host's part: puts the real ActivityGroup back under Robolectric, whose own
 * shadow fakes the current activity.
 */
package com.example.nfc.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowActivity {
}
