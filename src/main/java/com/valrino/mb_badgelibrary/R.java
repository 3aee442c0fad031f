package com.valrino.mb_badgelibrary;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130837758;
    }
    public static final class layout {
        public static final int activity_main=2130903068;
    }
    public static final class string {
        public static final int app_name=2131165408;
        public static final int hello_world=2131165429;
    }
}
