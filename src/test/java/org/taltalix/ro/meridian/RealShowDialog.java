/*
 * Replaces Robolectric's showDialog for every Activity with a call straight into Activity's own
 * showDialog, so each dialog is created before onPrepareDialog runs, as on a device.
 */
package org.taltalix.ro.meridian;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's showDialog calls onPrepareDialog before the dialog's onCreate, unlike
 * Android, so dialogs that fill their views there fail. This runs Android's own showDialog.
 */
@Implements(Activity.class)
public class RealShowDialog extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
