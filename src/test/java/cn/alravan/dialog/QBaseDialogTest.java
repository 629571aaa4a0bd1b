/*
 * Checks that QBaseDialog binds ViewRef fields and their click methods for each of the three
 * setContentView forms, and that a field whose id the layout lacks stays null without stopping the
 * others.
 */
package cn.alravan.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alravan.anno.ViewRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QBaseDialogTest {

	static class TextDialog extends QBaseDialog {
		@ViewRef(id = android.R.id.text1, onClick = "onTextClick")
		TextView text;
		/**
		 * simple_list_item_1 has no text2 view, so this field tests the missing-id case.
		 */
		@ViewRef(id = android.R.id.text2, onClick = "onTextClick")
		TextView missing;
		int clicks;

		TextDialog(Context context) {
			super(context);
		}

		void onTextClick(View v) {
			clicks++;
		}
	}

	@Test
	public void everySetContentViewFormBindsFieldsAndClicks() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Forms 0, 1 and 2 set the content from a layout id, a view, and a view with layout
		// params.
		for (int form = 0; form < 3; form++) {
			// Each pass uses a new dialog, so clicks starts at zero and a single click gives 1.
			TextDialog dialog = new TextDialog(activity);
			View layout = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, null);
			if (form == 0) {
				dialog.setContentView(android.R.layout.simple_list_item_1);
			} else if (form == 1) {
				dialog.setContentView(layout);
			} else {
				dialog.setContentView(layout, new ViewGroup.LayoutParams(100, 100));
			}
			assertSame(dialog.findViewById(android.R.id.text1), dialog.text);
			// An id that the layout lacks leaves its field null and the others bound.
			assertNull(dialog.missing);
			dialog.text.performClick();
			assertEquals(1, dialog.clicks);
		}
	}
}
