/*
 * Starts the main activity under Robolectric on a fixed landscape 1280x800 mdpi screen and checks
 * two things. The first lines of all text views must include the four zone labels, MANUAL,
 * DEVICE-1 and DMX. Every static int field in the app's generated R class and the two library R
 * classes, apart from styleable, must name a resource whose entry name equals the field and whose
 * type name equals its nested class.
 */
package com.rennerex.tsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppStartTest {

	@Test
	public void mainScreenShowsZonesButtonsAndDmxLabel() {
		StartApp.setLoopbackDhcp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> texts = new ArrayList<String>();
		for (TextView view : UiTestSupport.all(activity.getWindow().getDecorView(), TextView.class)) {
			// Only the first line is kept because some labels carry extra lines; the DMX label,
			// for one, reads "DMX\n\n\n" when there is no link.
			texts.add(view.getText().toString().split("\n")[0]);
		}
		for (String expected : new String[] { "ZONE-1", "ZONE-2", "ZONE-3", "ZONE-4", "MANUAL", "DEVICE-1", "DMX" }) {
			assertTrue(expected + " in " + texts, texts.contains(expected));
		}
	}

	@Test
	public void everyHandWrittenRIdResolvesToItsName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> r : new Class<?>[] { R.class, com.rennerex.library.R.class, com.norlevio.library.R.class }) {
			for (Class<?> type : r.getDeclaredClasses()) {
				// styleable holds attribute indexes and int arrays rather than resource ids, so
				// its ints would not resolve to entry names.
				if (type.getSimpleName().equals("styleable")) {
					continue;
				}
				for (Field f : type.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
						String name = res.getResourceEntryName(f.getInt(null));
						// The message names the R class and nested type, so a failure shows which
						// generated id points at the wrong resource.
						assertEquals(r.getName() + "." + type.getSimpleName(), f.getName(), name);
						assertEquals(type.getSimpleName(), res.getResourceTypeName(f.getInt(null)));
					}
				}
			}
		}
	}
}
