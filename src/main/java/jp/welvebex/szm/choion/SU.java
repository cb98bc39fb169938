package jp.welvebex.szm.choion;

public class SU {
    /**
     * scale must start at 0 and ascend within 0..11. Returns level, degree and semitones above it:
     * major, v 61, keymod 0 -> {5,0,1}. A remainder above the last entry, e.g. 11 with
     * SCALE_MINOR, is the last degree and its distance above it: {level,6,1}.
     */
    public static int[] absToR7(int v, int[] scale, int keymod) { //輪音上の位置を出す処理
        //[0]: level(0~)[1]: number(0~6) [2]: adjust(0~)
        int[] res = new int[3];
        res[0] = (v-keymod)/12;
        int mod = (v-keymod)%12;
        if (mod < 0) {
            res[0]--;
            mod += 12;
        }
        for (int m=0; m<7; m++) {
            if (scale[m] == mod) {
                res[1] = m;
                res[2] = 0;
                return res; //完全一致
            }
            if (scale[m] > mod) {
                res[1] = m-1;
                res[2] = mod - scale[m-1];
                return res; //半音上
            }
        }
        res[1] = 6;
        res[2] = mod - scale[6];
        return res; //最後の音より上
    }
}
