package one.boozon.store;

public final class R {
    private R() {}
    
    public static final class drawable {
        public static int boozon_logo = 0x7f040000;
        public static int tv_banner = 0x7f040015;
        public static int store_icon = 0x7f040014;
        
        private drawable() {}
    }
    
    public static final class xml {
        public static int file_paths = 0x7f0b0000;
        
        private xml() {}
    }
    
    public static final class style {
        public static int Theme_Boozon = 0x7f090009;
        
        private style() {}
    }
}
