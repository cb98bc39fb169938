/*
 * Serves byte data for named clips, each a millisecond range of one audio resource. Clips are
 * registered by ID and converted to byte offsets on first read. All reads share a single
 * forward-only AudioInputStream and read position, which is reopened from the start whenever a
 * clip lies before that position, so reads in ascending order avoid reopening. The audio format is
 * taken once in the constructor. getClipData throws nothing: the first failure is kept as a
 * SoundUnavailableException for getExceptionState.
 */
package jp.welvebex.szm.choion;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class ResourceSoundClipRegistry {

    private Map<String, Clip> registry = new HashMap<String, Clip>();
    URL wave; 
    private AudioFormat format;
    AudioInputStream ais;
    /**
     * Bytes consumed from ais since it was opened; compared with bytePos to choose between
     * skipping ahead and reopening.
     */
    long pos; //read position
    SoundUnavailableException firstException;

    class Clip {
        String id;
        long msPos;
        int msLength;
        boolean useTrim;
        long bytePos;
        int byteLength;

        Clip(String id, long msPos, int msLength, boolean useTrim) {
            this.id = id;
            this.msPos = msPos;
            this.msLength = msLength;
            this.useTrim = useTrim;
        }

        void translate() {
            this.bytePos = ms2byte(msPos);
            this.byteLength = (int)ms2byte(msLength);
        }

        byte[] getData() throws UnsupportedAudioFileException, IOException {
            // A zero byteLength means not yet translated, so a zero-length clip is translated on
            // every call.
            if (this.byteLength == 0)
                translate();

            if (ResourceSoundClipRegistry.this.ais == null) {
                openStream();
            }
            else if (pos > bytePos) {
                closeInStream();
                openStream();
            }

            // skip may move fewer bytes than asked, so it loops; no progress means the stream
            // ended before the clip, and null is returned.
            long toSkip = bytePos - pos;
            long skipped;
            while(toSkip > 0) {
                skipped = ais.skip(toSkip);
                if (skipped <= 0L)
                    return null;
                pos += skipped;
                toSkip = toSkip - skipped;
            }
            // A short read still returns this full-length array with its unread tail left zero.
            byte[] result = new byte[this.byteLength];
            int totRead = 0;

            int read;
            while((read = ais.read(result, totRead, result.length-totRead)) > 0) {
                totRead += read;
                if (totRead >= result.length)
                    break;
            }

            if (totRead > 0) {
                pos += totRead;
                return useTrim ? trim(result) : result;
            }
            closeInStream();
            return null;
        }

        /**
         * Removes zero bytes at both ends, rounded down to whole frames so samples stay aligned,
         * e.g. 7 leading zeros with 4-byte frames cut 4. bytePos and byteLength shrink too, so
         * later reads fetch only the trimmed range. An all-zero buffer gives null.
         */
        private byte[] trim(byte[] buf) {
            int fSize = ResourceSoundClipRegistry.this.getFormat().getFrameSize();

            int zFront = buf.length;
            int zEnd = buf.length;
            for (int i=0; i<buf.length; i++) {
                if (buf[i] != 0) {
                    zFront = i;
                    break;
                }
            }
            if (zFront == buf.length)
                return null;

            for (int i=0; i<buf.length; i++) {
                if (buf[buf.length-i-1] != 0) {
                    zEnd = i;
                    break;
                }
            }

            zFront = zFront/fSize * fSize;
            zEnd = zEnd/fSize * fSize;

            this.bytePos += zFront;
            this.byteLength -= zFront + zEnd;

            if (zFront + zEnd > 0) {
                byte[] tBuf = new byte[buf.length - zFront - zEnd];
                System.arraycopy(buf, zFront, tBuf, 0, tBuf.length);
                return tBuf;
            }

            return buf;
        }
    }

    interface Configurer {
        void configure(ResourceSoundClipRegistry reg, String ID, Map prop) throws Exception;
    }

    long ms2byte(long millisec) {
        // Truncates to whole frames before scaling by frame size: 44100 frames per second, 4-byte
        // frames and 10 ms give 441 frames, 1764 bytes.
        return (long)(millisec * getFormat().getFrameRate() / 1000f) * getFormat().getFrameSize();
    }

    private void openStream() throws UnsupportedAudioFileException, IOException {
        this.ais = AudioSystem.getAudioInputStream(wave);
        this.pos = 0;
    }

    public void closeInStream() {
        if (this.ais != null)  {
            try {
                this.ais.close();
            } catch (java.io.IOException e) {
            }
            this.ais=null;
        }
    }

    public ResourceSoundClipRegistry(URL wave) {
        this.wave = wave;
        checkRes();
    }

    public void addClip(String ID, long startMS, int lengthMS, boolean trim) {
        Clip c = new Clip(ID, startMS, lengthMS, trim);
        registry.put(ID, c);
    }

    public byte[] getClipData(String ID) {
        try {
            // Unknown IDs return null without recording an error.
            Clip c = registry.get(ID);
            if (c == null)
                return null;
            return c.getData();
        } catch(Exception e) {
            setFirstException("in loading : " + ID, e);
        }
        // Reached only after a failure; dropping the stream makes the next read start fresh.
        closeInStream();
        return null;
    }

    private void checkRes() {
        try {
            this.openStream();
            this.format = this.ais.getFormat();
            this.closeInStream();
        } catch (Exception e) {
            setFirstException("Exception in SoundRegistry Initializing", e);
        }
    }

    private void setFirstException(String message, Exception e) {
        // Unwraps to the deepest cause that is an Exception, stopping at a null cause or one that
        // is not an Exception.
        while (e.getCause() instanceof Exception)
            e = (Exception)e.getCause();
        setFirstException(new SoundUnavailableException(message, e));
    }

    private void setFirstException(SoundUnavailableException e) {
        // Only the first failure is kept; later ones are dropped.
        if (this.firstException == null)
            this.firstException = e;
    }

    public AudioFormat getFormat() {
        return this.format;
    }
    
    public SoundUnavailableException getExceptionState() {
        return firstException;
    }
}
