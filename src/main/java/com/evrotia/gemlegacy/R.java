package com.evrotia.gemlegacy;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int gemAccent=0x7f010000;
        public static int gemBg=0x7f010001;
        public static int gemBubbleSystem=0x7f010002;
        public static int gemCard=0x7f010003;
        public static int gemCircleDark=0x7f010004;
        public static int gemCircleToggle=0x7f010005;
        public static int gemDivider=0x7f010006;
        public static int gemHint=0x7f010007;
        public static int gemInput=0x7f010008;
        public static int gemPill=0x7f010009;
        public static int gemStatus=0x7f01000a;
        public static int gemSurface=0x7f01000b;
        public static int gemText=0x7f01000c;
        public static int gemTextSecondary=0x7f01000d;
    }

    public static final class color {
        private color() {}
        public static int black=0x7f020000;
        public static int bubble_error=0x7f020001;
        public static int bubble_gemini=0x7f020002;
        public static int bubble_user=0x7f020003;
        public static int dark_accent=0x7f020004;
        public static int dark_bg=0x7f020005;
        public static int dark_divider=0x7f020006;
        public static int dark_hint=0x7f020007;
        public static int dark_surface=0x7f020008;
        public static int dark_text=0x7f020009;
        public static int dark_text_secondary=0x7f02000a;
        public static int icon_background=0x7f02000b;
        public static int light_accent=0x7f02000c;
        public static int light_bg=0x7f02000d;
        public static int light_divider=0x7f02000e;
        public static int light_hint=0x7f02000f;
        public static int light_surface=0x7f020010;
        public static int light_text=0x7f020011;
        public static int light_text_secondary=0x7f020012;
        public static int white=0x7f020013;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card_dark=0x7f030000;
        public static int bg_card_light=0x7f030001;
        public static int bg_circle_blue=0x7f030002;
        public static int bg_circle_green=0x7f030003;
        public static int bg_circle_neutral_dark=0x7f030004;
        public static int bg_circle_neutral_light=0x7f030005;
        public static int bg_circle_red=0x7f030006;
        public static int bg_circle_toggle_dark=0x7f030007;
        public static int bg_circle_toggle_light=0x7f030008;
        public static int bg_input_dark=0x7f030009;
        public static int bg_input_light=0x7f03000a;
        public static int bg_pill_blue=0x7f03000b;
        public static int bg_pill_dark=0x7f03000c;
        public static int bg_pill_light=0x7f03000d;
        public static int bg_status_dark=0x7f03000e;
        public static int bg_status_light=0x7f03000f;
        public static int bubble_error=0x7f030010;
        public static int bubble_gemini=0x7f030011;
        public static int bubble_system_dark=0x7f030012;
        public static int bubble_system_light=0x7f030013;
        public static int bubble_user=0x7f030014;
        public static int ic_camera=0x7f030015;
        public static int ic_close=0x7f030016;
        public static int ic_delete=0x7f030017;
        public static int ic_image=0x7f030018;
        public static int ic_launcher_foreground=0x7f030019;
        public static int ic_launcher_monochrome=0x7f03001a;
        public static int ic_phone=0x7f03001b;
        public static int ic_phone_end=0x7f03001c;
        public static int ic_send=0x7f03001d;
        public static int ic_settings=0x7f03001e;
        public static int ic_speaker=0x7f03001f;
    }

    public static final class id {
        private id() {}
        public static int aboutText=0x7f040000;
        public static int attachmentRow=0x7f040001;
        public static int attachmentThumb=0x7f040002;
        public static int callAvatar=0x7f040003;
        public static int callButton=0x7f040004;
        public static int callCaption=0x7f040005;
        public static int callEndButton=0x7f040006;
        public static int callOverlay=0x7f040007;
        public static int callSpeakerButton=0x7f040008;
        public static int callStatus=0x7f040009;
        public static int cameraButton=0x7f04000a;
        public static int chatContainer=0x7f04000b;
        public static int clearButton=0x7f04000c;
        public static int darkModeCheck=0x7f04000d;
        public static int galleryButton=0x7f04000e;
        public static int getKeyButton=0x7f04000f;
        public static int keyInput=0x7f040010;
        public static int modelsInput=0x7f040011;
        public static int promptInput=0x7f040012;
        public static int removePhotoButton=0x7f040013;
        public static int resetModelsButton=0x7f040014;
        public static int saveButton=0x7f040015;
        public static int scrollView=0x7f040016;
        public static int sendButton=0x7f040017;
        public static int settingsButton=0x7f040018;
        public static int showKey=0x7f040019;
        public static int testButton=0x7f04001a;
        public static int testResult=0x7f04001b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f050000;
        public static int activity_settings=0x7f050001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f060000;
        public static int ic_launcher_round=0x7f060001;
    }

    public static final class string {
        private string() {}
        public static int about_text=0x7f070000;
        public static int about_title=0x7f070001;
        public static int app_name=0x7f070002;
        public static int appearance_title=0x7f070003;
        public static int call=0x7f070004;
        public static int call_connecting=0x7f070005;
        public static int call_listening=0x7f070006;
        public static int call_network_error=0x7f070007;
        public static int call_no_recognizer=0x7f070008;
        public static int call_no_tts=0x7f070009;
        public static int call_recognizer_error=0x7f07000a;
        public static int call_speaking=0x7f07000b;
        public static int call_thinking=0x7f07000c;
        public static int call_title=0x7f07000d;
        public static int camera=0x7f07000e;
        public static int chip_1=0x7f07000f;
        public static int chip_2=0x7f070010;
        public static int chip_3=0x7f070011;
        public static int clear=0x7f070012;
        public static int clear_confirm=0x7f070013;
        public static int dark_mode=0x7f070014;
        public static int default_photo_prompt=0x7f070015;
        public static int delete=0x7f070016;
        public static int edit=0x7f070017;
        public static int end_call=0x7f070018;
        public static int gallery=0x7f070019;
        public static int get_key=0x7f07001a;
        public static int hint=0x7f07001b;
        public static int key_empty=0x7f07001c;
        public static int key_help=0x7f07001d;
        public static int key_hint=0x7f07001e;
        public static int key_ok=0x7f07001f;
        public static int key_steps=0x7f070020;
        public static int key_title=0x7f070021;
        public static int models_help=0x7f070022;
        public static int models_title=0x7f070023;
        public static int need_key=0x7f070024;
        public static int no_camera=0x7f070025;
        public static int no_gallery=0x7f070026;
        public static int no_mic=0x7f070027;
        public static int no_storage=0x7f070028;
        public static int open_settings=0x7f070029;
        public static int photo_failed=0x7f07002a;
        public static int photo_gone=0x7f07002b;
        public static int photo_not_saved=0x7f07002c;
        public static int remove_photo=0x7f07002d;
        public static int reset_models=0x7f07002e;
        public static int save=0x7f07002f;
        public static int saved=0x7f070030;
        public static int send=0x7f070031;
        public static int settings=0x7f070032;
        public static int settings_title=0x7f070033;
        public static int show_key=0x7f070034;
        public static int speaker=0x7f070035;
        public static int test_key=0x7f070036;
        public static int testing=0x7f070037;
        public static int thinking=0x7f070038;
        public static int welcome=0x7f070039;
    }

    public static final class style {
        private style() {}
        public static int PillButton=0x7f080000;
        public static int PillButton_Blue=0x7f080001;
        public static int RoundIconButton=0x7f080002;
        public static int SectionTitle=0x7f080003;
        public static int Theme_GemLegacy_Dark=0x7f080004;
        public static int Theme_GemLegacy_Light=0x7f080005;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules=0x7f090000;
        public static int data_extraction_rules=0x7f090001;
    }
}
