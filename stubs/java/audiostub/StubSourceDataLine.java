/*
 * Stand-in for an audio device (sound card): a SourceDataLine that consumes the bytes written to
 * it at its format's real-time rate, so write blocks once its buffer is full, as a device's would.
 * When the system property audio.out names a folder, each opened line records its bytes there, in
 * the order written, as line<N>-<rate>Hz-<bits>bit-<channels>ch.raw, N counting opened lines from 0.
 */
package audiostub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class StubSourceDataLine implements SourceDataLine {
	private static final AtomicInteger OPENED = new AtomicInteger();

	private AudioFormat format;
	private int bufferSize;
	private double bytesPerNano;
	private boolean open;
	private boolean running;
	/** bytes written since open */
	private long written;
	/** System.nanoTime() at which every written byte will have been consumed */
	private long endNanos;
	private OutputStream out;

	StubSourceDataLine(AudioFormat format) {
		this.format = format != null ? format : new AudioFormat(44100f, 16, 2, true, false);
	}

	public void open() throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (open)
			return;
		if (!StubMixer.isPCM(format) || format.getFrameSize() <= 0 || format.getFrameRate() <= 0)
			throw new LineUnavailableException("not a PCM format: " + format);
		this.format = format;
		int frameSize = format.getFrameSize();
		bytesPerNano = format.getFrameRate() * frameSize / 1e9;
		// half a second when the caller names no size
		int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frameSize;
		this.bufferSize = Math.max(frameSize, size - size % frameSize);
		written = 0;
		endNanos = System.nanoTime();
		int n = OPENED.getAndIncrement();
		String dir = System.getProperty("audio.out");
		if (dir != null && !dir.isEmpty()) {
			new File(dir).mkdirs();
			String name = String.format("line%d-%dHz-%dbit-%dch.raw", n, (int) format.getSampleRate(),
					format.getSampleSizeInBits(), format.getChannels());
			try {
				out = new FileOutputStream(new File(dir, name));
			} catch (IOException e) {
				throw new LineUnavailableException(e.toString());
			}
		}
		open = true;
	}

	public int write(byte[] b, int off, int len) {
		long wait;
		synchronized (this) {
			if (!open)
				return 0;
			// A real line throws IllegalArgumentException when len is not a whole number of
			// frames; this stub drops the partial frame and writes the rest.
			len -= len % format.getFrameSize();
			if (out != null) {
				try {
					out.write(b, off, len);
				} catch (IOException e) {
					out = null;
				}
			}
			long now = System.nanoTime();
			endNanos = Math.max(endNanos, now) + (long) (len / bytesPerNano);
			written += len;
			// blocks until what is left fits in the buffer
			wait = endNanos - (long) (bufferSize / bytesPerNano) - now;
		}
		pause(wait);
		return len;
	}

	private static void pause(long nanos) {
		if (nanos > 0) {
			try {
				Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private synchronized long buffered() {
		long left = (long) ((endNanos - System.nanoTime()) * bytesPerNano);
		return Math.max(0, left - left % format.getFrameSize());
	}

	public void drain() {
		pause((long) (buffered() / bytesPerNano));
	}

	public synchronized void flush() {
		endNanos = System.nanoTime();
	}

	public synchronized void start() {
		// start and stop only set a flag. write consumes bytes at the frame rate even while
		// stopped, whereas a real stopped line does not play, and isActive here just mirrors the
		// flag.
		running = true;
	}

	public synchronized void stop() {
		running = false;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isActive() {
		return running;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int available() {
		return (int) (bufferSize - buffered());
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public synchronized long getLongFramePosition() {
		return (written - buffered()) / format.getFrameSize();
	}

	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return new DataLine.Info(SourceDataLine.class, format);
	}

	public synchronized void close() {
		open = false;
		running = false;
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}
	}

	public synchronized boolean isOpen() {
		return open;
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

	/**
	 * Listeners are ignored, so no OPEN, CLOSE, START or STOP LineEvents are sent, unlike a real
	 * line.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
