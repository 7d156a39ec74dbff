package com.galvedor.nazo.resources;

public final class R {

    public static final class integer {
        public static final int google_play_services_version = 2131099653;
    }
}
