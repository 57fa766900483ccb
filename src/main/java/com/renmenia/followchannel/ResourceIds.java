/*
 * Groups fixed integer drawable resource IDs under Drawables so code can refer to them by name.
 */
package com.renmenia.followchannel;

/**
 * Class containing resource IDs.
 *
 */
public final class ResourceIds {

    public static final class Drawables {
        public static final int camera = 2131427328;
        public static final int countries = 2131427329;
        public static final int intro = 2131427330;
        public static final int live = 2131427331;
        public static final int loading_logo_en = 2131427332;
        public static final int loading_logo_es = 2131427333;
        public static final int player_logo_en = 2131427334;
        public static final int player_logo_es = 2131427335;
    }
}
