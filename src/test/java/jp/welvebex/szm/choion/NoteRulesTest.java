/*
 * Checks the rules of keyboard play without a window: the do-re-mi and piano mappers turning key
 * positions into MIDI note numbers, ScaleModel records relative to the home note, NoteModel key
 * state, KeyToPosition.translate and NoteRequestDispatcher phase order. The map helper sets only
 * line, index and shift on a new request and returns the note number the handler leaves, so each
 * assertion reads as position in, note out.
 */
package jp.welvebex.szm.choion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.welvebex.szm.utils.RequestHandler;

import org.junit.Test;

/** The rules that keyboard play rests on: key to position, position to note, the scale. */
public class NoteRulesTest {
	static int map(RequestHandler<NoteOnRequest> m, int line, int index, boolean shift) {
		NoteOnRequest r = new NoteOnRequest();
		r.pos_line = line;
		r.pos_index = index;
		r.isShiftkeyDown = shift;
		m.handleRequest(r);
		return r.midiNoteNumber;
	}

	@Test
	public void doremiMapperCountsDegreesFromTheHomeKey() {
		R7ChoiOnNoteMapper m = new R7ChoiOnNoteMapper();
		assertEquals(60, map(m, 3, 4, false));
		assertEquals(64, map(m, 3, 6, false));
		// Index 11 is seven degrees above home index 4: level 1, degree 0, 60 + 12 = 72.
		assertEquals(72, map(m, 3, 11, false));
		assertEquals(59, map(m, 3, 3, false)); // below the home note: シ of the octave below
		// Index -3 gives dif -7, level -1 degree 0, 60 - 12 = 48.
		assertEquals(48, map(m, 3, -3, false));
		assertEquals(65, map(m, 2, 4, false)); // the row above is three degrees higher
		// One line down adds -3 degrees; -3 floors to level -1 degree 4, 60 - 12 + 7 = 55.
		assertEquals(55, map(m, 4, 4, false));
		// Shift raises the home note by a semitone.
		assertEquals(61, map(m, 3, 4, true));
		m.setHomeNumber(62);
		m.setHomePosition(2, 4);
		assertEquals(62, map(m, 2, 4, false));
		assertEquals(66, map(m, 2, 6, false));
		m.setHomeNumber(125);
		// 125 + 4 is 129, outside 1 to 127, so the mapper gives -2.
		assertEquals(-2, map(m, 2, 6, false));
	}

	@Test
	public void mappersClearOnSpaceAndSkipKeysOutsideTheLayout() {
		// A new request with only its key code set: space must give -1 and a key outside the
		// layout -4, in both mappers.
		for (RequestHandler<NoteOnRequest> m : List.of(new R7ChoiOnNoteMapper(), new PianoMapper())) {
			NoteOnRequest r = new NoteOnRequest();
			r.inKeyCode = 32;
			m.handleRequest(r);
			assertEquals(-1, r.midiNoteNumber);
			r = new NoteOnRequest();
			r.inKeyCode = 'x';
			m.handleRequest(r);
			assertEquals(-4, r.midiNoteNumber);
		}
	}

	@Test
	public void pianoMapperPlaysTwoPianoRows() {
		PianoMapper m = new PianoMapper();
		// Rows 1 and 3 are white-key rows beginning 59 and 71, an octave apart, each with the
		// black keys in the row above it.
		assertEquals(59, map(m, 1, 0, false));
		assertEquals(60, map(m, 1, 1, false));
		assertEquals(62, map(m, 1, 2, false));
		assertEquals(58, map(m, 0, 0, false));
		assertEquals(61, map(m, 0, 2, false)); // black key above the white row
		assertEquals(71, map(m, 3, 0, false));
		assertEquals(72, map(m, 3, 1, false));
		assertEquals(73, map(m, 2, 2, false));
		// Row 4 belongs to neither pair and gives -2.
		assertEquals(-2, map(m, 4, 0, false));
		m.setQ(60);
		assertEquals(60, map(m, 1, 0, false));
		m.setQ(0); // ignored
		assertEquals(60, map(m, 1, 0, false));
		// With the lower row starting at 119, indexes 0 to 5 run 119, 120, 122, 124, 125, 127, and
		// index 6 would be 129, hence -2.
		m.setZ(119);
		assertEquals(127, map(m, 3, 5, false));
		assertEquals(-2, map(m, 3, 6, false));
	}

	@Test
	public void scaleModelPlacesNotesRelativeToTheHomeNote() {
		ScaleModel s = new ScaleModel();
		final List<Object> changes = new ArrayList<Object>();
		s.addPropertyChangeListener(e -> changes.add(e.getPropertyName() + "=" + e.getNewValue()));
		ScaleModel.Rec r61 = s.getRec(61);
		// At home 60, 61 is degree 0 raised by 1.
		assertArrayEquals(new int[] { 5, 1, 0, 1 }, new int[] { r61.rank, r61.r12mod, r61.r7Index, r61.r7Adjust });
		s.setHomeNumber(62);
		s.setHomeNumber(62);
		assertEquals(List.of("HOME_NOTE_NUMBER=62"), changes);
		// the cached record follows the new home note
		assertArrayEquals(new int[] { 4, 11, 6, 0 }, new int[] { r61.rank, r61.r12mod, r61.r7Index, r61.r7Adjust });
		ScaleModel.Rec r63 = s.getRec(63);
		assertArrayEquals(new int[] { 0, 1 }, new int[] { r63.r7Index, r63.r7Adjust });
		s.setHomeNumber(-1);
		// Home -1 floors to key 11, not -1.
		assertEquals(11, s.getKeyMod());
		assertEquals(-1, s.getRec(-1).rank);
		assertEquals(47, ScaleModel.getPianoR7toAbsmidi(4, -1, 0));
		// Degrees past either end roll into the next octave: -1 gives 47, and 7 raised by 1 gives
		// 61.
		assertEquals(61, ScaleModel.getPianoR7toAbsmidi(4, 7, 1));
		assertEquals(5, ScaleModel.getPianoRec(58).r7Index);
		assertEquals(1, ScaleModel.getPianoRec(58).r7Adjust);
	}

	@Test
	public void noteModelKeepsKeyOnAndMinorDegreesReachTheLastOne() {
		NoteModel m = new NoteModel(null);
		m.setKeyOn(61, true);
		assertTrue(m.isKeyOn(61));
		assertFalse(m.isKeyOn(60));
		// 71 under the minor scale from key 0 gives degree 6, the last one, raised by 1.
		assertArrayEquals(new int[] { 5, 6, 1 }, SU.absToR7(71, ScaleModel.SCALE_MINOR, 0));
	}

	@Test
	public void translateDropsDoubledCodes() {
		// A null row is allowed and 300 has no slot among the 256; 'a' twice in row 0 is dropped,
		// while 'b' in rows 0 and 2 keeps its later place, row 2 index 1.
		int[][] loc = KeyToPosition.translate(new int[][] { { 'a', 'b', 'a', 0, 300 }, null, { 'c', 'b' } });
		assertNull(loc['a']);
		assertArrayEquals(new int[] { 2, 1 }, loc['b']); // only a doubling within one row drops it
		assertArrayEquals(new int[] { 2, 0 }, loc['c']);
		assertEquals(256, loc.length);
	}

	@Test
	public void dispatcherRunsHandlersInPhaseOrderUntilAborted() {
		final List<String> ran = new ArrayList<String>();
		NoteRequestDispatcher d = new NoteRequestDispatcher();
		// Phase is the name's first digit, so 2a and 2b share phase 2 and must run in the order
		// they were added.
		for (final String name : new String[] { "5", "2a", "8", "1", "2b" }) {
			d.addHandler(r -> {
				ran.add(name);
				if (name.equals("8"))
					r.done = true;
			}, name.charAt(0) - '0');
		}
		// done set by the last handler still lets dispatch return true.
		assertTrue(d.dispatch("event"));
		assertEquals(List.of("1", "2a", "2b", "5", "8"), ran);

		ran.clear();
		// Added last to phase 2, this runs after 2b, stops phases 5 and 8, and makes dispatch
		// return false.
		d.addHandler(r -> r.abort = true, 2);
		assertFalse(d.dispatch("event"));
		assertEquals(List.of("1", "2a", "2b"), ran);
	}
}
