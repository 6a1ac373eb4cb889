package com.lordenor.bwz;

public final class R {
    public static final class anim {
        public static final int btn_click_alpha_anim=0x7f040000;
        public static final int btn_click_scale_anim=0x7f040001;
        public static final int custom_item_anim=0x7f040002;
        public static final int down_to_floor=0x7f040003;
        public static final int gd_grow_from_bottom=0x7f040004;
        public static final int gd_grow_from_bottomleft_to_topright=0x7f040005;
        public static final int gd_grow_from_bottomright_to_topleft=0x7f040006;
        public static final int gd_grow_from_top=0x7f040007;
        public static final int gd_grow_from_topleft_to_bottomright=0x7f040008;
        public static final int gd_grow_from_topright_to_bottomleft=0x7f040009;
        public static final int gd_shrink_from_bottom=0x7f04000a;
        public static final int gd_shrink_from_bottomleft_to_topright=0x7f04000b;
        public static final int gd_shrink_from_bottomright_to_topleft=0x7f04000c;
        public static final int gd_shrink_from_top=0x7f04000d;
        public static final int gd_shrink_from_topleft_to_bottomright=0x7f04000e;
        public static final int gd_shrink_from_topright_to_bottomleft=0x7f04000f;
        public static final int layout_animation=0x7f040010;
        public static final int sapi_cycle_interpolator=0x7f040011;
        public static final int shake_umeng_socialize_cycle_5=0x7f040012;
        public static final int shake_umeng_socialize_dlg_alpha=0x7f040013;
        public static final int shake_umeng_socialize_dlg_scale=0x7f040014;
        public static final int shake_umeng_socialize_edit_anim=0x7f040015;
        public static final int shake_umeng_socialize_imageview_rotate=0x7f040016;
        public static final int shake_umeng_socialize_scrshot_dlg=0x7f040017;
        public static final int umeng_socialize_fade_in=0x7f040018;
        public static final int umeng_socialize_fade_out=0x7f040019;
        public static final int umeng_socialize_shareboard_animation_in=0x7f04001a;
        public static final int umeng_socialize_shareboard_animation_out=0x7f04001b;
        public static final int umeng_socialize_slide_in_from_bottom=0x7f04001c;
        public static final int umeng_socialize_slide_out_from_bottom=0x7f04001d;
        public static final int up_from_floor=0x7f04001e;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int game_splash=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int action_settings=0x7f080002;
        public static final int myGame=0x7f080001;
        public static final int splash=0x7f080000;
    }
    public static final class layout {
        public static final int splash=0x7f030000;
        public static final int startactivity=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class raw {
        public static final int opening_sound=0x7f050000;
        public static final int shake_sound=0x7f050001;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int actionbar_activity_not_found=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int back=0x7f060015;
        public static final int cancelled=0x7f060035;
        public static final int common=0x7f060014;
        public static final int custom_platform_share=0x7f060022;
        public static final int error=0x7f060032;
        public static final int evernote_share=0x7f060020;
        public static final int facebook_app_id=0x7f060037;
        public static final int fb_app_id=0x7f06002e;
        public static final int fb_login=0x7f060017;
        public static final int fb_logout=0x7f060018;
        public static final int fb_share=0x7f060019;
        public static final int flickr_share=0x7f06002d;
        public static final int foursquare_share=0x7f06001e;
        public static final int game=0x7f060013;
        public static final int goto_common=0x7f060011;
        public static final int goto_facebook=0x7f060016;
        public static final int goto_game=0x7f060010;
        public static final int goto_video=0x7f06000f;
        public static final int instagram_share=0x7f06001b;
        public static final int kakao_share=0x7f06002c;
        public static final int laiwang_share=0x7f06001a;
        public static final int line_share=0x7f06002a;
        public static final int linkedin_share=0x7f06001d;
        public static final int loadImg=0x7f060038;
        public static final int login_qq=0x7f060025;
        public static final int login_qzone=0x7f060027;
        public static final int login_sina=0x7f060023;
        public static final int logout_qq=0x7f060026;
        public static final int logout_qzone=0x7f060028;
        public static final int logout_sina=0x7f060024;
        public static final int ok=0x7f060034;
        public static final int pause=0x7f06000b;
        public static final int permission_not_granted=0x7f060036;
        public static final int photo_post=0x7f06002f;
        public static final int pinterest_share=0x7f060021;
        public static final int play=0x7f06000a;
        public static final int pocket_share=0x7f06001c;
        public static final int quit=0x7f06000d;
        public static final int shake_openshare=0x7f060007;
        public static final int shake_scrshot=0x7f060008;
        public static final int shake_share=0x7f060006;
        public static final int share_by_qq=0x7f060004;
        public static final int share_by_weixin=0x7f060003;
        public static final int share_by_yixin=0x7f060005;
        public static final int status_update=0x7f060033;
        public static final int stop=0x7f06000c;
        public static final int success=0x7f060030;
        public static final int successfully_posted_post=0x7f060031;
        public static final int take_scrshot=0x7f060009;
        public static final int tumblr_share=0x7f06002b;
        public static final int video=0x7f060012;
        public static final int video_start_time=0x7f06000e;
        public static final int whatsapp_share=0x7f060029;
        public static final int ynote_share=0x7f06001f;
    }
}
