/*
 * Tests CustomAuditField's value checks, text lookup and reset for text, number, drop-down and
 * double drop-down fields. It then builds a double drop-down's view in an activity to watch the
 * second list follow the first. MapOf turns alternating keys and names into a TwoWayHashmap.
 * DoubleField builds a Region field with North (areas Front and Back) and South (area Roof). The
 * view test sets Globals.activity before GetView and idles the main looper after each selection,
 * so the spinners' listeners run.
 */
package com.dsi.efmaudit.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.custom.CustomAuditField.Types;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomAuditFieldTest
{
	static TwoWayHashmap<Integer, String> MapOf(Object... arPairs)
	{
		TwoWayHashmap<Integer, String> mapItems = new TwoWayHashmap<Integer, String>();
		// Pairs are read two at a time. An odd count fails on the missing name, and a key that is
		// not an Integer throws ClassCastException.
		for (int i = 0; i < arPairs.length; i += 2)
			mapItems.put((Integer)arPairs[i], (String)arPairs[i + 1]);
		return mapItems;
	}

	static CustomAuditField DoubleField(boolean bMandatory)
	{
		TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapAreas = new TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>>();
		mapAreas.put(1, MapOf(11, "Front", 12, "Back"));
		mapAreas.put(2, MapOf(21, "Roof"));
		CustomAuditField caf = new CustomAuditField(Types.DOUBLE_DROPDOWN, "Region", MapOf(1, "North", 2, "South"), bMandatory);
		// The field's own map lacks the Select entry, while the first spinner's list has it at key
		// 0. Areas are keyed by the region keys 1 and 2.
		caf.InitDoubleSpinner(MapOf(0, "--- Select ---", 1, "North", 2, "South"), mapAreas, "Area");
		return caf;
	}

	static void CollectSpinners(View view, List<Spinner> arSpinners)
	{
		// Spinner is itself a ViewGroup, so it is tested first; a Spinner's children are never
		// searched. Children are searched depth-first in order, so spinners come back in layout
		// order.
		if (view instanceof Spinner)
			arSpinners.add((Spinner)view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				CollectSpinners(((ViewGroup)view).getChildAt(i), arSpinners);
	}

	static List<String> ItemsOf(Spinner spinner)
	{
		List<String> arItems = new ArrayList<String>();
		// Each item is cast to String, so this only works for spinners whose adapters hold
		// strings.
		for (int i = 0; i < spinner.getCount(); i++)
			arItems.add((String)spinner.getItemAtPosition(i));
		return arItems;
	}

	@Test
	public void CheckValue_TextAndNumber()
	{
		CustomAuditField cafText = new CustomAuditField(Types.TYPE_TEXT, "Name", null, true);
		assertFalse(cafText.CheckValue());
		assertEquals(" is mandatory", cafText.strValueError);
		cafText.SetValue("Hall");
		assertTrue(cafText.CheckValue());

		CustomAuditField cafNumber = new CustomAuditField(Types.TYPE_NUMBER, "Count", null, false);
		// An empty optional number passes. 12x then fails and 12.5 passes, so decimals count as
		// numbers.
		assertTrue(cafNumber.CheckValue());
		cafNumber.SetValue("12x");
		assertFalse(cafNumber.CheckValue());
		assertEquals(" must be a number", cafNumber.strValueError);
		cafNumber.SetValue("12.5");
		assertTrue(cafNumber.CheckValue());
	}

	@Test
	public void CheckValue_Dropdowns()
	{
		CustomAuditField cafDrop = new CustomAuditField(Types.TYPE_DROPDOWN, "Kind", MapOf(0, "--- Select ---", 1, "A", 2, "B"), true);
		cafDrop.SetValue("0");
		// Key 0, the Select entry, reads back as an empty value and fails the mandatory check.
		assertEquals("", cafDrop.GetValue());
		assertFalse(cafDrop.CheckValue());
		cafDrop.SetValue("2");
		assertEquals("2", cafDrop.GetValue());
		assertTrue(cafDrop.CheckValue());

		CustomAuditField cafDouble = DoubleField(true);
		cafDouble.SetValue("1");
		// A double drop-down needs both levels: region 1 alone fails, and region 1 with area 11
		// passes.
		assertFalse(cafDouble.CheckValue());
		cafDouble.SetValue2("11");
		assertTrue(cafDouble.CheckValue());
		// A new first value drops the second one.
		cafDouble.SetValue("2");
		assertEquals("", cafDouble.GetValue2());
		assertFalse(cafDouble.CheckValue());
	}

	@Test
	public void GetValueAsText_And_ResetValue()
	{
		CustomAuditField cafDrop = new CustomAuditField(Types.TYPE_DROPDOWN, "Kind", MapOf(0, "--- Select ---", 1, "A", 2, "B"), false);
		assertEquals("B", cafDrop.GetValueAsText("2"));
		// An unknown key such as 9 gives an empty string, while a number field returns the value
		// unchanged.
		assertEquals("", cafDrop.GetValueAsText("9"));
		assertEquals("7", new CustomAuditField(Types.TYPE_NUMBER, "Count", null, false).GetValueAsText("7"));

		CustomAuditField cafDouble = DoubleField(false);
		cafDouble.SetValue("1");
		cafDouble.SetValue2("12");
		cafDouble.ResetValue();
		assertEquals("", cafDouble.GetValue());
		assertEquals("", cafDouble.GetValue2());
	}

	@Test
	public void DoubleDropdown_SecondListFollowsFirst()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Globals.activity = activity;
		CustomAuditField caf = DoubleField(false);
		// GetView needs Globals.activity, which is set just above. Afterwards the first spinner
		// shows the Select list, and the second holds region 1's areas.
		activity.setContentView(caf.GetView(true, "1", false));
		shadowOf(Looper.getMainLooper()).idle();

		List<Spinner> arSpinners = new ArrayList<Spinner>();
		CollectSpinners(caf.GetLayoutField(), arSpinners);
		// Layout order puts the region list first and the area list second.
		Spinner spinFirst = arSpinners.get(0);
		Spinner spinSecond = arSpinners.get(1);
		assertEquals(Arrays.asList("--- Select ---", "North", "South"), ItemsOf(spinFirst));
		assertEquals(Arrays.asList("Front", "Back"), ItemsOf(spinSecond));

		// Position 2 of the first list is South (key 2), so the area list becomes Roof alone.
		spinFirst.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", caf.GetValue());
		assertEquals(Arrays.asList("Roof"), ItemsOf(spinSecond));

		// Back on "Select" there is nothing to choose in the second list.
		spinFirst.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", caf.GetValue());
		assertEquals(0, spinSecond.getCount());

		spinFirst.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// ResetValue also moves the shown first spinner back to position 0. The idle lets that
		// change run before the checks.
		caf.ResetValue();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, spinFirst.getSelectedItemPosition());
		assertEquals("", caf.GetValue());
	}
}
