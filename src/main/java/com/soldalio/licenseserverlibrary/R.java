package com.soldalio.licenseserverlibrary;

public final class R {
    private R() {}


    public static final class raw {
        private raw(){}  
        public static final int verification_lib_store = 0x7f0d0001;
    }

    public static final class string {
        private string(){}  
        public static final int verification_lib_store_pass = 0x7f0e0123;
        public static final int app_name = 0x7f0e001e;
    } 
}
