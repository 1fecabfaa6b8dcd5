package com.zallavel.lib_commons;

public final class R {

    public static final class color {
        public static int dialog_gray = 2131099811;
        public static int aliceblue = 2131099675;
        public static int antiquewhite = 2131099678;
        public static int azure = 2131099700;
        public static int beige = 2131099705;
        public static int bisque = 2131099706;
        public static int black = 2131099707;
        public static int blanchedalmond = 2131099708;
        public static int blueviolet = 2131099709;
        public static int brown = 2131099716;
        public static int burlywood = 2131099721;
        public static int chocolate = 2131099730;
        public static int colorAccent = 2131099731;
        public static int colorPrimary = 2131099732;
        public static int colorPrimaryDark = 2131099733;
        public static int coral = 2131099758;
        public static int cornsilk = 2131099759;
        public static int crimson = 2131099760;
        public static int darkgoldenrod = 2131099761;
        public static int darkgray = 2131099762;
        public static int darkgrey = 2131099763;
        public static int darkkhaki = 2131099764;
        public static int darkmagenta = 2131099765;
        public static int darkorange = 2131099766;
        public static int darkorchid = 2131099767;
        public static int darkred = 2131099768;
        public static int darksalmon = 2131099769;
        public static int darkseagreen = 2131099770;
        public static int darkviolet = 2131099771;
        public static int deeppink = 2131099772;
        public static int encode_view = 2131099816;
        public static int firebrick = 2131099827;
        public static int floralwhite = 2131099828;
        public static int fuchsia = 2131099831;
        public static int gainsboro = 2131099843;
        public static int ghostwhite = 2131099844;
        public static int gold = 2131099845;
        public static int goldenrod = 2131099846;
        public static int greenyellow = 2131099847;
        public static int honeydew = 2131099850;
        public static int hotpink = 2131099851;
        public static int indianred = 2131099852;
        public static int ivory = 2131099853;
        public static int khaki = 2131099854;
        public static int lavender = 2131099855;
        public static int lavenderblush = 2131099856;
        public static int lemonchiffon = 2131099857;
        public static int lightblue = 2131099858;
        public static int lightcoral = 2131099859;
        public static int lightcyan = 2131099860;
        public static int lightgoldenrodyellow = 2131099861;
        public static int lightgray = 2131099862;
        public static int lightgreen = 2131099863;
        public static int lightgrey = 2131099864;
        public static int lightpink = 2131099865;
        public static int lightsalmon = 2131099866;
        public static int lightskyblue = 2131099867;
        public static int lightsteelblue = 2131099868;
        public static int lightyellow = 2131099869;
        public static int linen = 2131099870;
        public static int magenta = 2131100284;
        public static int mediumorchid = 2131100501;
        public static int mediumpurple = 2131100502;
        public static int mediumvioletred = 2131100503;
        public static int mintcream = 2131100504;
        public static int mistyrose = 2131100505;
        public static int moccasin = 2131100506;
        public static int navajowhite = 2131100562;
        public static int oldlace = 2131100566;
        public static int orange = 2131100567;
        public static int orangered = 2131100568;
        public static int orchid = 2131100569;
        public static int palegoldenrod = 2131100570;
        public static int palegreen = 2131100571;
        public static int paleturquoise = 2131100572;
        public static int palevioletred = 2131100573;
        public static int papayawhip = 2131100574;
        public static int peachpuff = 2131100575;
        public static int peru = 2131100576;
        public static int pink = 2131100577;
        public static int plum = 2131100578;
        public static int powderblue = 2131100579;
        public static int red = 2131100589;
        public static int rosybrown = 2131100592;
        public static int saddlebrown = 2131100593;
        public static int salmon = 2131100594;
        public static int sandybrown = 2131100595;
        public static int seashell = 2131100596;
        public static int sienna = 2131100601;
        public static int silver = 2131100602;
        public static int skyblue = 2131100603;
        public static int snow = 2131100604;
        public static int tan = 2131100611;
        public static int thistle = 2131100612;
        public static int tomato = 2131100613;
        public static int transparent = 2131100616;
        public static int violet = 2131100635;
        public static int wheat = 2131100649;
        public static int white = 2131100650;
        public static int whitesmoke = 2131100651;
        public static int yellow = 2131100652;
    }

    public static final class drawable {
        public static int background_dialog_xieyi = 2131230903;
    }

    public static final class id {
        public static int privacy_title = 2131362542;
        public static int privacy_welcom = 2131362543;
        public static int btn_bottom = 2131361933;
        public static int checkBox = 2131361960;
        public static int privacy_content = 2131362539;
        public static int privacy_yes = 2131362544;
        public static int privacy_no = 2131362541;
        public static int tv_title = 2131362702;
        public static int tv_cancle = 2131362700;
        public static int tv_xieyi = 2131362703;
        public static int tv_yinsi = 2131362704;
        public static int tv_content = 2131362701;
    }

    public static final class layout {
        public static int activity_splash = 2131558428;
        public static int privacy_dialog = 2131558648;
        public static int dialog_xieyi_yinsi_style = 2131558457;
        public static int user_dialog_layout = 2131558653;
    }

    public static final class style {
        public static int AppTheme = 2132017164;
        public static int FullScreen = 2132017529;
        public static int MyDialog = 2132017553;
    }
}
