package com.obvilia.rewards;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_obvilia = 0x7f04001b; }
    public static final class style { private style() {} public static int AppTheme = 0x7f090000; }
    public static final class xml { private xml() {} public static int backup_rules = 0x7f0b0000; public static int payout_paths = 0x7f0b0001; }
}
