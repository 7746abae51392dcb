package com.zaltania.ipsetter;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black=0x7f020002;
        public static int purple_200=0x7f020007;
        public static int purple_500=0x7f020008;
        public static int purple_700=0x7f020009;
        public static int teal_200=0x7f02000a;
        public static int teal_700=0x7f02000b;
        public static int white=0x7f02000e;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=0x7f040007;
        public static int ic_launcher_foreground=0x7f040008;
    }
    public static final class id {
        private id() {}
        public static int btnLimparLog=0x7f050029;
        public static int btnSalvar=0x7f05002a;
        public static int chkLogs=0x7f05002b;
        public static int editDns1=0x7f050030;
        public static int editDns2=0x7f050031;
        public static int editGateway=0x7f050032;
        public static int editIp=0x7f050033;
        public static int editPrefix=0x7f050034;
        public static int scrollLog=0x7f050049;
        public static int tvLog=0x7f05005b;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f070000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_round=0x7f080001;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f090001;
    }
    public static final class style {
        private style() {}
        public static int Theme_IPsetter=0x7f0a0008;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules=0x7f0c0000;
        public static int data_extraction_rules=0x7f0c0001;
    }
}
