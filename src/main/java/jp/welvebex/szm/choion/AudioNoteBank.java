/*
 * Holds one raw audio clip per MIDI note number, 0 to 127, together with the AudioFormat that
 * describes all of them. The no-argument form starts with empty slots and no format until
 * setFormat is called.
 */
package jp.welvebex.szm.choion;

import javax.sound.sampled.AudioFormat;

public class AudioNoteBank implements IAudioNoteBank {
    private AudioFormat format;
    private byte[][] data;

    public AudioNoteBank (AudioFormat format, byte[][] data) {
        this.format = format;
        this.data = data;
    }
    public AudioNoteBank () {
        data = new byte[128][];
    }
    public void setFormat(AudioFormat format) {
        this.format = format;
    }
    public AudioFormat getFormat() {
        return format;
    }
    public void clearData() {
        data = new byte[128][];
    }
    public void setNumberedData(int number, byte[] dat) {
        data[number] = dat;
    }
    public byte[] getData(int number) {
        return data[number];
    }

}
