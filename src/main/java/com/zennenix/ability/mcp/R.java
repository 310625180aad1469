package com.zennenix.ability.mcp;

/** Resource ids of the mcp library. */
public final class R {
    private R() {}

    public static final class xml {
        public static int mcp_network_security_config = 2131820547;

        private xml() {}
    }
}
