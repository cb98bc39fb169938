/*
 * Reads and writes single integer PCM samples in interleaved audio byte buffers, using a byte
 * stride and a read direction derived once from the AudioFormat.
 */
package jp.welvebex.szm.choion;

import javax.sound.sampled.AudioFormat;

class AudioChunkReader {
    private int sourceSampleSize;
    private int startPosOffset;
    private int BEDirection;
    private AudioFormat format;

    public AudioChunkReader(AudioFormat format) {
        this.format = format;
        createParameters(format);
    }

    private void createParameters(AudioFormat format) {
        assert (format.getSampleSizeInBits() % 8) == 0;
        sourceSampleSize = format.getSampleSizeInBits() / 8;
        if (!format.isBigEndian()) {
            BEDirection = -1;
            startPosOffset = sourceSampleSize - 1;
        } else {
            BEDirection = +1;
            startPosOffset = 0;
        }
    }
    
    /**
     * The position moves past the earlier channels' samples in the frame and then to this sample's
     * most significant byte: the last byte for little-endian, the first for big-endian.
     */
    public int readChunk(byte[] buffer, int pos, int channel){
        // read channel chunk
        pos = pos + sourceSampleSize * channel + startPosOffset;
        try {
            // Only the first byte keeps its sign and later bytes are masked, so results are
            // sign-extended. For 16-bit little-endian bytes 0x34, 0xFF, the read starts at 0xFF,
            // giving -1, then (-1 << 8) | 0x34 = -204.
            int result = buffer[pos];
            for (int i = 2; i <= sourceSampleSize; i++) {
                pos += BEDirection;
                result = (result << 8) | (0xFF & buffer[pos]);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * Unlike readChunk, pos here is the start of the sample itself, with no channel offset added.
     */
    public void writeChunk(byte[] buffer, int pos, int value){
        if (format.isBigEndian()) {
            for(int i=0;i < sourceSampleSize;i++){
                buffer[pos + (sourceSampleSize - 1 - i)] = (byte)value;
                value >>>= 8;
            }
        } else {
            for(int i=0;i < sourceSampleSize;i++){
                buffer[pos + i] = (byte)value;
                value >>>= 8;
            }
        }
    }
    public int readFrameChunk(byte[] buffer, int frameIdx, int channel) {
        return readChunk(buffer, frameIdx * format.getFrameSize(), channel);
        
    }
}
