package com.example.d5500scan;

public final class R {
    private R() {
    }

    public static final class raw {
        public static final int barcodebeep = 2131558400;
        public static final int serror = 2131558402;
        public static final int serror1 = 2131558403;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623969;

        private string() {
        }
    }
}
