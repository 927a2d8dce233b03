package com.cyvino.sdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int qnsdk_floating_icon = 0x7f020004;

        private drawable() {
        }
    }
}
