/*
 * Plays PCM byte arrays on one source line from its own thread. push() stores the newest array and
 * wakes run(), which flushes the line and writes the array block by block. clear() pushes the
 * shared CLEAR marker so run() flushes and then idles, and close() interrupts the thread, which
 * then closes the line.
 */
package jp.welvebex.szm.choion;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Javaサウンドエンジンのデータラインへ，つねにバイト配列を書き込み続けるワーカースレッド
 * <p>
 * One thread plays the most recently pushed byte array, writing it in blocks so that a newer push
 * or clear() cuts it off within one block.
 */
class SourceDataLineWorker extends Thread {
	Mixer mixer;
	SourceDataLine line;
	private byte[] nextDat;
	private int writeSize;

	static byte[] CLEAR = new byte[0];
	AudioFormat format;
	BooleanControl muteCtrl;
	FloatControl masterGain;

	public SourceDataLineWorker(AudioFormat format) throws LineUnavailableException {
		super();
		this.format = format;

		setLine(AudioSystem.getSourceDataLine(format));
		// One third of the line buffer in bytes, so a newer push is noticed after at most one such
		// block.
		writeSize = line.getBufferSize() / 3;
	}

	public void clear() {
		push(CLEAR);
	}

	public void close() {
		interrupt();
	}

	private void flush() throws InterruptedException {
		line.flush();
	}

	public void fadeOut() {
	}

	public SourceDataLine getLine() {
		return line;
	}

	public synchronized void push(byte[] dat) {
		nextDat = dat;
		// Wakes run() if it is waiting for data.
		notify();
	}

	int c = 0;

	@Override
	public void run() {
		try {
			line.start();

			while (true) {
				byte[] dat;
				synchronized (this) {
					dat = nextDat;
					nextDat = null;
					if (dat == null) {
						wait();
						continue;
					}
				}

				// Drops audio still queued from the previous array so the new one starts at once.
				flush();

				// Compared by identity, so only the shared CLEAR array acts as a clear.
				if (dat == CLEAR) {
					// これ以前に書き込み済みのバッファを単純に破棄
					continue;
				}

				int pos = 0;

				while (true) {
					int write;
					// Once pos reaches dat.length, write is 0, no bytes are written and the w <= 0
					// check ends the loop.
					if ((write = Math.min(dat.length - pos, writeSize)) >= 0) {
						synchronized (this) {
							if (nextDat != null) {
								break;
							}
						}
						int w = line.write(dat, pos, write);
						if (w <= 0) {
							break;
						}
						pos += w;
					} else {
						break;
					}
				}
			}
		} catch (InterruptedException e) {
			// Reached when close() interrupts the wait.
			line.close();
			return;
		}
	}

	public void setLine(SourceDataLine line) throws LineUnavailableException {
		if (this.line != null) {
			this.line.close();
		}
		this.line = line;
		line.open();
		try {
			// getControl throws IllegalArgumentException for an unsupported control, leaving the
			// field null.
			muteCtrl = (BooleanControl) line.getControl(BooleanControl.Type.MUTE);
		} catch (Exception e) {
			muteCtrl = null;
		}
		try {
			masterGain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
		} catch (Exception e) {
			masterGain = null;
		}
	}

}
