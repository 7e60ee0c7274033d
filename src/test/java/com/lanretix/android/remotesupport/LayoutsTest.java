package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	/** Every layout the app ships is found under R.java's number for its name, and inflates. */
	@Test
	public void everyShippedLayoutInflatesUnderItsNumber() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MyTheme);
		int shipped = 0;
		for (Field field : R.layout.class.getFields()) {
			String name;
			try {
				name = context.getResources().getResourceEntryName(field.getInt(null));
			} catch (Resources.NotFoundException e) {
				// R.java also names layouts that no code uses; none is shipped for them.
				continue;
			}
			assertEquals(field.getName(), name);
			assertNotNull(LayoutInflater.from(context).inflate(field.getInt(null), new FrameLayout(context), false));
			shipped++;
		}
		assertEquals(new File("src/main/res/layout").list().length, shipped);
	}
}
