/*
 * Each field copies an id from R.drawable under a fixed name, so a drawable that is renamed or
 * removed breaks compilation here instead of failing at lookup time. Lookups by field name
 * therefore only reach the names listed here.
 */
package se.jalbemex.wehunt;

/**
 * The drawables that code looks up by field name (reflection on AppResources.drawable): battery
 * levels, GPS and GSM signal bars and moon phases (m0 new moon .. m7).
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * The lowercase class name matches the R.drawable style, so a name that works here is the same
     * as the resource name.
     */
    public static final class drawable {
        /**
         * Battery levels run from bat_10 to bat_100 in steps of ten; there is no zero level.
         */
        public static final int bat_10 = R.drawable.bat_10;
        public static final int bat_20 = R.drawable.bat_20;
        public static final int bat_30 = R.drawable.bat_30;
        public static final int bat_40 = R.drawable.bat_40;
        public static final int bat_50 = R.drawable.bat_50;
        public static final int bat_60 = R.drawable.bat_60;
        public static final int bat_70 = R.drawable.bat_70;
        public static final int bat_80 = R.drawable.bat_80;
        public static final int bat_90 = R.drawable.bat_90;
        public static final int bat_100 = R.drawable.bat_100;
        /**
         * no_signal_24 and the five wifi icons from 0 to 4 bars form one set.
         */
        public static final int no_signal_24 = R.drawable.no_signal_24;
        public static final int baseline_signal_wifi_0_bar_24 = R.drawable.baseline_signal_wifi_0_bar_24;
        public static final int baseline_signal_wifi_1_bar_24 = R.drawable.baseline_signal_wifi_1_bar_24;
        public static final int baseline_signal_wifi_2_bar_24 = R.drawable.baseline_signal_wifi_2_bar_24;
        public static final int baseline_signal_wifi_3_bar_24 = R.drawable.baseline_signal_wifi_3_bar_24;
        public static final int baseline_signal_wifi_4_bar_24 = R.drawable.baseline_signal_wifi_4_bar_24;
        /**
         * A second signal set: signal_none, then signal20 to signal100 in steps of 20.
         */
        public static final int signal_none = R.drawable.signal_none;
        public static final int signal20 = R.drawable.signal20;
        public static final int signal40 = R.drawable.signal40;
        public static final int signal60 = R.drawable.signal60;
        public static final int signal80 = R.drawable.signal80;
        public static final int signal100 = R.drawable.signal100;
        /**
         * Eight moon phases, m0 to m7.
         */
        public static final int m0 = R.drawable.m0;
        public static final int m1 = R.drawable.m1;
        public static final int m2 = R.drawable.m2;
        public static final int m3 = R.drawable.m3;
        public static final int m4 = R.drawable.m4;
        public static final int m5 = R.drawable.m5;
        public static final int m6 = R.drawable.m6;
        public static final int m7 = R.drawable.m7;

        private drawable() {
        }
    }
}
