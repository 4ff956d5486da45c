package com.github.lorrilin.maskededittext;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0e005e;
    }
    public static final class styleable {
        public static final int[] MaskedEditText = { 0x7f030124, 0x7f03013d };
        public static final int MaskedEditText_mask = 0;
        public static final int MaskedEditText_placeholder = 1;
    }
    public static final class attr {
        public static final int mask = 0x7f030124;
        public static final int placeholder = 0x7f03013d;
    }
}
