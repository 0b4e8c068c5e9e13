package com.intel.gpa.packageinfo;

public final class R
{
    public static final class attr
    {

    }

    public static final class string
    {
        public static final int app_name= 0x7f050000;
        public static final int package_info= 0x7f050001;
        public static final int gles_info= 0x7f050002;
        public static final int player = 0x7f050003;
        public static final int system_view_launcher = 0x7f050004;
    }

    public static final class raw
    {
        public static final int amplifierxe = 0x7f040000;
        public static final int injector = 0x7f040001;
        public static final int libglescapture = 0x7f040002;
        public static final int libglesoverrides = 0x7f040003;
        public static final int libglespause = 0x7f040004;
        public static final int libglestrace = 0x7f040005;
        public static final int libgpa = 0x7f040006;
        public static final int libgpaccc = 0x7f040007;
        public static final int libgpaegl = 0x7f040008;
        public static final int libigm_baytrailpublisher = 0x7f040009;
        public static final int libigm_defaultmanager = 0x7f04000a;
    }

    public static final class layout
    {
        public static final int main = 0x7f030000;
    }

    public static final class id
    {
        public static final int IP_string= 0x7f060000;
    }

    public static final class drawable
    {
        public static final int icon = 0x7f020000;
        public static final int igpa = 0x7f020001;
    }
}
