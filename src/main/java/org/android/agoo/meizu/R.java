package org.android.agoo.meizu;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int upush_notification_content_color=0x7f060078;
        public static final int upush_notification_title_color=0x7f060079;
        private color() {
        }

    }

    public static final class drawable{
        public static final int push_pure_close=0x7f0800e8;
        public static final int stat_sys_third_app_notify=0x7f0800ea;
        private drawable(){}
    }

    public static final class id {

        public static final int push_big_bigtext_defaultView=0x7f0a00fa;
        public static final int push_big_bigview_defaultView=0x7f0a00fb;
        public static final int push_big_defaultView=0x7f0a00fc;
        public static final int push_big_notification=0x7f0a00fd;
        public static final int push_big_notification_content=0x7f0a00fe;
        public static final int push_big_notification_date=0x7f0a00ff;
        public static final int push_big_notification_icon=0x7f0a0100;
        public static final int push_big_notification_icon2=0x7f0a0101;
        public static final int push_big_notification_title=0x7f0a0102;
        public static final int push_big_pic_default_Content=0x7f0a0103;
        public static final int push_big_text_notification_area=0x7f0a0104;
        public static final int push_pure_bigview_banner=0x7f0a0105;
        public static final int push_pure_bigview_expanded=0x7f0a0106;
        public static final int push_pure_close=0x7f0a0107;

        public static final int upush_notification_app_name=0x7f0a015a;
        public static final int upush_notification_banner=0x7f0a015b;
        public static final int upush_notification_content=0x7f0a015c;
        public static final int upush_notification_content_layout=0x7f0a015d;
        public static final int upush_notification_date=0x7f0a015e;
        public static final int upush_notification_large_iv=0x7f0a015f;
        public static final int upush_notification_shade_iv=0x7f0a0160;
        public static final int upush_notification_small_icon=0x7f0a0161;
        public static final int upush_notification_title=0x7f0a0162;
        public static final int upush_notification_top_layout=0x7f0a0163;

        private id() {
        }
    }
    public static final class layout{
        public static final int push_expandable_big_image_notification=0x7f0d0062;
        public static final int push_expandable_big_text_notification=0x7f0d0063;
        public static final int push_pure_pic_notification_f6=0x7f0d0064;
        public static final int push_pure_pic_notification_f7=0x7f0d0065;
        public static final int push_pure_pic_notification_f8=0x7f0d0066;
        public static final int push_pure_pic_notification_f9=0x7f0d0067;
        public static final int push_pure_pic_notification_f9_275=0x7f0d0068;
        public static final int push_pure_pic_notification_f9_337=0x7f0d0069;
        public static final int upush_notification_banner_layout=0x7f0d0071;
        public static final int upush_notification_shade_layout=0x7f0d0072;
        private layout(){}
    }
    public static final class string{
        public static final int app_name=0x7f120021;
        public static final int security_public_key=0x7f120086;
        private string(){}
    }
}
