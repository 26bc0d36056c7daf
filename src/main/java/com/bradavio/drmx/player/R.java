package com.bradavio.drmx.player;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int drmx_player_logo = 0x7f070072;
    }
}
