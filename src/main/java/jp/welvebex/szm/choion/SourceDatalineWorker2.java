/*
 * Plays PCM byte arrays on one source line opened with a 20 ms buffer, from a max-priority thread
 * made by start(). push() hands over the newest array, and dispatchLoop() writes it in blocks of a
 * fifth of that buffer. When a newer push arrives mid-array, up to 10 ms of the unplayed rest is
 * written with a gain falling toward -40 dB before the new array starts. clear() pushes the CLEAR
 * marker, which ends the current array this way and is then skipped. onStartWait() runs whenever
 * the loop is about to idle.
 */
package jp.welvebex.szm.choion;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Javaサウンドエンジンのデータラインへ，つねにバイト配列を書き込み続けるワーカースレッド<br>
 */
class SourceDatalineWorker2 {
	Thread workerThread;
	SourceDataLine line;
	AudioChunkReader chunkReader;
	// ソースバッファの長さ（ミリ秒）
	int bufferMillisec = 20;
	// ループバッファの分割数
	float writeBufferDevider = 5f;
	// フェードアウトの長さ
	int fadeOutMillsec = 10;
	// フェードアウトの最終レベル
	float fadeOutGoaldB = -40;

	private byte[] nextDat;
	// サイクリックデータ書き込みブロックサイズ
	private int writeSize;
	private int writeFrameCount;
	// フェードアウトループスケール 
	int fadeoutStep;
	// フェードアウトループの音量調整係数バッファ
	float[] fadeoutFactors;
	// フェードアウトループバッファ
	byte[] fadeOutBuffer;

	static byte[] CLEAR = new byte[0];
	AudioFormat format;

	public SourceDatalineWorker2(AudioFormat format) throws LineUnavailableException {
		super();
		this.format = format;

		line = AudioSystem.getSourceDataLine(format);

		// ラインのバッファサイズ
		int lineBufferFrameCount = (int) (bufferMillisec * format.getFrameRate() / 1000f);
		// At 44100 frames/s with 4-byte frames this gives 882 frames and 3528 bytes, so
		// writeFrameCount is 176 (176.4 truncated) and writeSize is 704 bytes.
		int lineBufferSize = lineBufferFrameCount * format.getFrameSize();

		writeFrameCount = (int) (lineBufferFrameCount / writeBufferDevider);
		writeSize = writeFrameCount * format.getFrameSize();

		// フェードアウト・スケールバッファと調整係数の生成
		fadeoutStep = (int) (fadeOutMillsec * format.getFrameRate() / 1000);
		// 対数倍率から線型係数を計算
		fadeoutFactors = new float[fadeoutStep];
		for (int i = 0; i < fadeoutStep; i++) {
			// Factors fall from 1.0 at i = 0 toward 0.01 (-40 dB). With 441 steps at 44100 Hz,
			// step 220 is about -20 dB, a factor of about 0.1.
			float fvalue = fadeOutGoaldB * i / fadeoutStep;
			fadeoutFactors[i] = (float) Math.pow(10, fvalue / 20.0);
		}
		fadeOutBuffer = new byte[fadeoutStep * format.getFrameSize()];

		chunkReader = new AudioChunkReader(format);

		line.open(format, lineBufferSize);
	}

	public void clear() {
		push(CLEAR);
	}

	public void close() {
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
	}

	public SourceDataLine getLine() {
		return line;
	}

	/** 転送するデータを設定します。バッファの中身へのデータが作成された後、ポストする必要があります。 */
	public synchronized void push(byte[] dat) {
		nextDat = dat;
		notify();
	}

	/** 再生ループのスレッドを開始します。 */
	public void start() {
		if (workerThread == null) {
			workerThread = new Thread() {
				@Override
				public void run() {
					line.start();
					try {
						dispatchLoop();
					} catch (InterruptedException ex) {
						// 中断されました
					} finally {
						line.close();
					}
				}
			};
			workerThread.setPriority(Thread.MAX_PRIORITY);
			workerThread.start();

		}
	}

	private void dispatchLoop() throws InterruptedException {
		while (true) {
			byte[] dat;
			synchronized (this) {
				dat = nextDat;
				nextDat = null;
				if (dat == null) {
					// Runs while holding this object's lock, just before the thread waits for
					// data.
					onStartWait();
					wait();
					continue;
				}
			}

			if (dat == CLEAR) {
				// これ以前に書き込み済みのバッファを単純に破棄
				continue;
			}

			int pos = 0;
			boolean fadeOut = false;
			while (true) {
				int write;
				if ((write = Math.min(dat.length - pos, writeSize)) >= 0) {
					synchronized (this) {
						if (nextDat != null) {
							// ここからデータ書き込み停止流れに転入
							fadeOut = true;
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

			/*
			 * パンチイン時のフェード・アウト処理
			 */
			if (fadeOut) {
				// Frames left unplayed in dat, capped at fadeoutStep. For example, 1000 remaining
				// frames at 44100 Hz become 441, of which 440 are faded and written.
				int remain = (dat.length - pos) / format.getFrameSize();
				if (remain > fadeoutStep) {
					remain = fadeoutStep;
				}
				if (remain > 1) {
					int wp = 0;
					int frameSize = format.getFrameSize();
					// Bytes per channel sample, e.g. 4 / 2 = 2 for 16-bit stereo. pos and wp both
					// advance by this per sample, so fadeOutBuffer fills from 0 in step with dat.
					int channelSize = frameSize / format.getChannels();
					// Each channel sample of frame f is scaled by factor f. Only remain-1 frames
					// are written, so the last frame is dropped. pos already points at channel c's
					// sample, so it is read with no channel offset.
					for (int f = 0; f < remain - 1; f++) {
						for (int c = 0; c < format.getChannels(); c++) {
							int v = chunkReader.readChunk(dat, pos, 0);
							v = (int) (v * fadeoutFactors[f]);
							chunkReader.writeChunk(fadeOutBuffer, wp, v);
							pos += channelSize;
							wp += channelSize;
						}
					}
					// After this fade the outer loop takes the pushed array, and the rest of dat
					// is not played.
					line.write(fadeOutBuffer, 0, (remain - 1) * frameSize);
				}
			}
		}
	}

	protected void onStartWait() {
	}
}
