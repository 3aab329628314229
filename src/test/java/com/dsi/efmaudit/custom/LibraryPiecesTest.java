/*
 * Tests of smaller helpers: TwoWayHashmap's reverse lookup and deep copy,
 * AppendingObjectOutputStream adding to an object stream file, QuestionScoreRule's scoring,
 * EditText_Ext's back-key handling, and CustomTaskGroupView's JSON reading and row width. Group
 * builds a QuestionGroup whose questions get IDs 1, 2, 3 and so on, with the given answers. The
 * width test changes the shared Globals.width and restores it in finally, so later tests see the
 * old value.
 */
package com.dsi.efmaudit.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dsi.efmaudit.Globals;
import com.dsi.efmaudit.MainActivity;
import com.dsi.efmaudit.QuestionGroup;
import com.dsi.efmaudit.QuestionInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest
{
	@Test
	public void TwoWayHashmapLooksUpBackwardAndDeepCopiesBothLevels()
	{
		TwoWayHashmap<Integer, String> mapInner = new TwoWayHashmap<Integer, String>();
		mapInner.put(1, "North");
		mapInner.put(2, "South");
		mapInner.put(3, "South");
		assertEquals(Integer.valueOf(1), mapInner.getSwapped("North"));
		assertEquals("key stored last wins", Integer.valueOf(3), mapInner.getSwapped("South"));

		TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapOuter = new TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>>();
		mapOuter.put(10, mapInner);
		// The copy goes two levels deep. The inner map is a new object, but assertSame shows its
		// values are the same instances.
		TwoWayHashmap<Integer, TwoWayHashmap<Integer, String>> mapCopy = TwoWayHashmap.deepCopy(mapOuter);
		TwoWayHashmap<Integer, String> mapInnerCopy = mapCopy.get(10);
		assertTrue(mapInnerCopy != mapInner);
		assertEquals(Integer.valueOf(1), mapInnerCopy.getSwapped("North"));
		assertSame(mapInner.get(2), mapInnerCopy.get(2));

		mapInnerCopy.put(4, "East");
		// Adding to the copy changes neither direction of the original.
		assertFalse(mapInner.containsKey(4));
		assertNull(mapInner.getSwapped("East"));
	}

	@Test
	public void AppendedObjectsAreReadBackByOneStream() throws Exception
	{
		File file = File.createTempFile("append", ".bin");
		file.deleteOnExit();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject("first");
			// A plain ObjectOutputStream writes the stream header once, at the start of the file.
			out.writeObject(2);
		}
		// A second plain ObjectOutputStream would write another header in the middle of the file,
		// which an ObjectInputStream reading from the start rejects. The reads below show the
		// appended objects follow on as one stream.
		try (ObjectOutputStream out = new AppendingObjectOutputStream(new FileOutputStream(file, true)))
		{
			out.writeObject("third");
			out.writeObject(4);
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			assertEquals("first", in.readObject());
			assertEquals(2, in.readObject());
			assertEquals("third", in.readObject());
			assertEquals(4, in.readObject());
		}
	}

	static QuestionGroup Group(boolean bActive, int... arAnswers)
	{
		QuestionGroup grp = new QuestionGroup();
		grp.bIsActive = bActive;
		grp.arQuestion = new QuestionInfo[arAnswers.length];
		for (int i = 0; i < arAnswers.length; i++)
		{
			grp.arQuestion[i] = new QuestionInfo();
			grp.arQuestion[i].nId = i + 1;
			grp.arQuestion[i].nAnswer = arAnswers[i];
		}
		return grp;
	}

	@Test
	public void ScoreRuleCountsTrueAnswersInActiveGroups() throws Exception
	{
		QuestionScoreRule rule = new QuestionScoreRule(new JSONObject("{\"questions\":[1,2,3,4],\"limits\":["
				+ "{\"bottom\":0,\"top\":2,\"value\":-5},{\"bottom\":2,\"top\":10,\"value\":5}]}"));
		// Answers of 1 are counted over questions 1 to 4. Here 1,1,0,0 gives 2, which lies on both
		// limits, and the first gives -5; 1,1,1,0 gives 3, matched only by the second limit, for
		// 5.
		assertEquals("first rule wins at the shared bound", -5, rule.GetScoreDif(new QuestionGroup[] {Group(true, 1, 1, 0, 0)}));
		assertEquals(5, rule.GetScoreDif(new QuestionGroup[] {Group(true, 1, 1, 1, 0)}));
		// The inactive group's question 3 answer is ignored, leaving 2 and -5. Counting it would
		// give 3 and 5.
		assertEquals("inactive group ignored", -5, rule.GetScoreDif(new QuestionGroup[] {Group(true, 1, 1), Group(false, 0, 0, 1)}));

		QuestionScoreRule ruleHigh = new QuestionScoreRule(new JSONObject("{\"questions\":[1,2],\"limits\":[{\"bottom\":1,\"top\":2,\"value\":7}]}"));
		// With a single limit from 1 to 2, a count of 0 matches nothing and the rule adds 0.
		assertEquals("no rule covers 0", 0, ruleHigh.GetScoreDif(new QuestionGroup[] {Group(true, 0, 0)}));
	}

	@Test
	public void EditTextExtDropsFocusOnlyWhenBackIsReleased()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText_Ext edit = new EditText_Ext(activity);
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) layout.getChildAt(0)).addView(edit);
		edit.setFocusableInTouchMode(true);
		assertTrue(edit.requestFocus());

		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back pressed down keeps focus; only the release clears it.
		assertTrue(edit.isFocused());
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(edit.isFocused());
	}

	@Test
	public void TaskGroupViewReadsJsonAndSizesRightAlignedRow() throws Exception
	{
		CustomTaskGroupView group = new CustomTaskGroupView(new JSONObject("{\"Group\":\"Safety\",\"HiddenGroup\":true}"), 3);
		assertEquals("Safety", group.strGroupText);
		assertTrue(group.bHidden);

		CustomTaskGroupView groupNoName = new CustomTaskGroupView(new JSONObject("{\"HiddenGroup\":true}"), 4);
		// HiddenGroup only takes effect alongside a Group name: without one, the text is empty and
		// bHidden stays false.
		assertEquals("", groupNoName.strGroupText);
		assertFalse(groupNoName.bHidden);

		Robolectric.buildActivity(MainActivity.class).setup();   // sets Globals.activity
		int nOldWidth = Globals.width;
		Globals.width = 1000;
		try
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) group.GetView(true).getLayoutParams();
			// With a screen width of 1000, the group row is 450 wide.
			assertEquals(450, params.width);
			assertEquals("Safety", group.tvGroup.getText().toString());
		}
		finally
		{
			Globals.width = nOldWidth;
		}
	}
}
