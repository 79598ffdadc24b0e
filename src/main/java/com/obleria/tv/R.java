package com.obleria.tv;

/**
 * Resource IDs for the TV module.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_tv = 0x7f040006;
        public static int tv_banner = 0x7f040014;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
