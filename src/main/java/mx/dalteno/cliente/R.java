package mx.dalteno.cliente;

/**
 * Identificadores de recursos usados por el cliente.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int scan_back = 2131034172;
        public static int scan_camera = 2131034173;
        public static int scan_message = 2131034174;
        public static int scan_retry = 2131034175;
    }

    public static final class drawable {
        private drawable() {}
        public static int launcher = 2130968582;
    }

    public static final class layout {
        private layout() {}
        public static int qr_scanner = 2131165193;
    }

    public static final class xml {
        private xml() {}
        public static int receipt_paths = 2131492864;
    }
}
