/*
 * Carries one key event through the mapping handlers: key and position inputs, the resulting MIDI
 * number and scale coordinates, and a label.
 */
package jp.welvebex.szm.choion;

import jp.welvebex.szm.utils.Request;

public class NoteOnRequest extends Request {
    public NoteOnRequest() {
    }

    public NoteOnRequest(Object rawEvent) {
        this.rawEvent = rawEvent;
    }

    public Object rawEvent;
    public int home = 60;

    /**
     * Stays -4 unless a handler writes it.
     */
    public int midiNoteNumber = -4;

    public int inKeyCode;
    public int inKeyOption;
    public int pos_line = -1;
    public int pos_index = -1;
    public int mappedValue;

    public int r12Level;
    public int r12Mod;
    public int r7Level;
    public int r7Mod;
    public int r7Option;

    public String label;
    public boolean isShiftkeyDown;
}
