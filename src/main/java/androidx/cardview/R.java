package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int cardBackgroundColor = 0x7f03007b;
        public static final int cardCornerRadius = 0x7f03007c;
        public static final int cardElevation = 0x7f03007d;
        public static final int cardMaxElevation = 0x7f03007f;
        public static final int cardPreventCornerOverlap = 0x7f030080;
        public static final int cardUseCompatPadding = 0x7f030081;
        public static final int cardViewStyle = 0x7f030082;
        public static final int contentPadding = 0x7f0300df;
        public static final int contentPaddingBottom = 0x7f0300e0;
        public static final int contentPaddingLeft = 0x7f0300e2;
        public static final int contentPaddingRight = 0x7f0300e3;
        public static final int contentPaddingTop = 0x7f0300e5;

        private attr() {}
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f05002d;
        public static final int cardview_light_background = 0x7f05002e;
        public static final int cardview_shadow_end_color = 0x7f05002f;
        public static final int cardview_shadow_start_color = 0x7f050030;

        private color() {}
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f060054;
        public static final int cardview_default_elevation = 0x7f060055;
        public static final int cardview_default_radius = 0x7f060056;

        private dimen() {}
    }

    public static final class style {
        public static final int Base_CardView = 0x7f0f0012;
        public static final int CardView = 0x7f0f00e9;
        public static final int CardView_Dark = 0x7f0f00ea;
        public static final int CardView_Light = 0x7f0f00eb;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CardView = { 16843071, 16843072, 2130903163, 2130903164, 2130903165, 2130903167, 2130903168, 2130903169, 2130903263, 2130903264, 2130903266, 2130903267, 2130903269 };
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {}
    }
}
