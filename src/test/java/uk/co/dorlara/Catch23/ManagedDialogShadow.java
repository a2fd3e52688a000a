package uk.co.dorlara.Catch23;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

/**
 * The host's managed dialogs, as Android runs them: a dialog is created (its onCreate runs)
 * before the activity prepares it, which Robolectric's own shadow leaves until show().
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
	@RealObject
	Activity _activity;
	private final HashMap<Integer, Dialog> _dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = _dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, _activity, "onCreateDialog", ClassParameter.from(int.class, id));
			if (dialog == null) {
				return false;
			}
			dialog.create();
			_dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, _activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		return true;
	}
}
