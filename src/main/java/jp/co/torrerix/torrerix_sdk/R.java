package jp.co.torrerix.torrerix_sdk;

public final class R {
    private R() {
    }


    public static final class string {
        public static final int app_name = 2131296257;

        private string() {}
    }

    public static final class id {
        public static final int title = 2131099737;

        private id() {}
    }

    public static final class attr {
        public static final int titleTextColor = 2130837517;

        private attr() {}
    }

}
