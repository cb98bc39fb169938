/*
 * Stand-in for an audio device (sound card): a mixer whose only lines are StubSourceDataLines,
 * which open with any PCM format.
 */
package audiostub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class StubMixer implements Mixer {
	static final Mixer.Info INFO = new Mixer.Info("Stub audio device", "stubs",
			"stands in for a sound card", "1") {
	};
	private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class,
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
					AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

	static boolean isPCM(AudioFormat f) {
		return AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
				|| AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding());
	}

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		if (!info.getLineClass().isAssignableFrom(SourceDataLine.class))
			return false;
		if (info instanceof DataLine.Info) {
			for (AudioFormat f : ((DataLine.Info) info).getFormats())
				if (!isPCM(f))
					return false;
		}
		return true;
	}

	public Line getLine(Line.Info info) {
		if (!isLineSupported(info))
			throw new IllegalArgumentException("not supported: " + info);
		AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats()
				: new AudioFormat[0];
		return new StubSourceDataLine(formats.length > 0 ? formats[0] : null);
	}

	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	/**
	 * This is always empty, though a real mixer lists the source lines currently open on it; each
	 * getLine call also returns a new line.
	 */
	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("synchronization is not supported");
	}

	public void unsynchronize(Line[] lines) {
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	/**
	 * open and close do nothing and isOpen is always true, unlike a real mixer, which reports
	 * closed until it is opened.
	 */
	public void open() {
	}

	public void close() {
	}

	public boolean isOpen() {
		return true;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
