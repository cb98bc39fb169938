/*
 * Looks up General MIDI text in the "gm" resource bundle: 128 program names cached on first
 * request, 16 genre names, and how many programs each genre holds.
 */
package jp.welvebex.szm.choion;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * GM定義された型からの文字列操作をあつめたもの。
 *
 */
public class GMStrings {
        private static final String BUNDLE_NAME = "jp.welvebex.szm.choion.gm";

        private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        private static String[] GM_PROGRAM_NAMES;

        private GMStrings() {
        }

        public static String getString(String key) {
                try {
                        return RESOURCE_BUNDLE.getString(key);
                } catch (MissingResourceException e) {
                        // A missing key comes back wrapped in exclamation marks instead of
                        // throwing, so a gap shows in the returned text rather than failing the
                        // lookup.
                        return '!' + key + '!';
                }
        }

        /**
         * GMの番号を渡すとそれを文字列にして返す
         * 
         * @param i
         *            GM番号
         * 
         * @return GM表記の文字列
         */
        public static String getGMName(int i) {
                // The index is 0-based but the bundle keys are 1-based, so getGMName(0) reads
                // "gm_programname.1". An index outside 0-127 throws
                // ArrayIndexOutOfBoundsException.
                return getGM_PROGRAM_NAMES()[i];
        }

        public static String[] getGM_PROGRAM_NAMES() {
                if (GM_PROGRAM_NAMES == null) {
                	GM_PROGRAM_NAMES = new String[128];
                        for (int i = 0; i < 128; i++) {
                        	GM_PROGRAM_NAMES[i] = getString("gm_programname." + String.valueOf(i + 1));
                                		}
                }
                return GM_PROGRAM_NAMES;
        }

        public static String[] getGM_genre() {
                String[] genres = new String[16];
                for (int i = 0; i < genres.length; i++) {
                        genres[i] = getString("gm_genre." + i);
                }
                return genres;
        }

        /**
         * One entry per genre from getGM_genre, summing to 128: fourteen groups of 8, then 7 and
         * 9.
         */
        static final int[] genreCount = { 8, 8, 8, 8, 8, 8				, 8, 8, 8, 8, 8, 8,
                        8, 8, 7, 9 };

        public static int[] getGM_genreCounts() {
                return genreCount;
        }

}
