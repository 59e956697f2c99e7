/*
 * JSON key names read by PushData.parseJSon. The alert, sound, badge and other keys sit under the
 * "aps" root object; the short keys are read from the "FA" object nested inside "other".
 */
package com.dorbevex.android.internal.push;

class Names {

    static final String ROOT_KEY = "aps";
    static final String ALERT_KEY = "alert";
    static final String SOUND_KEY = "sound";
    static final String BADGE_KEY = "badge";
    static final String OTHER_KEY = "other";
    static final String FA_KEY = "FA";
    static final String IDENTIFIER_KEY = "i";
    static final String SECTION_KEY = "s";
    static final String URL_KEY = "u";
    static final String SHOULD_FORCE_DISPLAY_WHEN_FOREGROUND_KEY = "d";
    static final String CUSTOM_PARAMS_KEY = "c";
    static final String CUSTOM_PARAMS_KEY_KEY = "k";
    static final String CUSTOM_PARAMS_VALUE_KEY = "v";

}
