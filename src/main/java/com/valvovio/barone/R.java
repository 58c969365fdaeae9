package com.valvovio.barone;

public final class R {
    public static final class attr {
        public static final int aspectRatio=0x7f010007;
    }
    public static final class styleable {
        public static final int[] FixedAspectRatioFrameLayout={
            0x7f010007
        };
        public static final int FixedAspectRatioFrameLayout_aspectRatio=0;
        public static final int[] FlowLayout={
            0x01010114, 0x01010115
        };
        public static final int FlowLayout_android_horizontalSpacing=0;
        public static final int FlowLayout_android_verticalSpacing=1;
    }
}
