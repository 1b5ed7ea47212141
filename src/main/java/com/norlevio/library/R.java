package com.norlevio.library;

public final class R {
    public static final class attr {
        public static final int scaledHeight=0x7f010005;
        public static final int scaledLayoutHeight=0x7f010001;
        public static final int scaledLayoutWidth=0x7f010000;
        public static final int scaledWidth=0x7f010004;
        public static final int scaledX=0x7f010002;
        public static final int scaledY=0x7f010003;
        public static final int sliderBackMaxPercent=0x7f010008;
        public static final int sliderBackMinPercent=0x7f010007;
        public static final int sliderBackgroundResource=0x7f010006;
        public static final int sliderDirection=0x7f01000f;
        public static final int sliderKnobAlign=0x7f01000b;
        public static final int sliderKnobResource=0x7f010009;
        public static final int sliderKnobWidthPercent=0x7f01000a;
        public static final int sliderMaxValue=0x7f01000d;
        public static final int sliderMinValue=0x7f01000c;
        public static final int sliderValue=0x7f01000e;
        public static final int sliderVibrate=0x7f010010;
        public static final int zoomSliderMaxValue=0x7f010012;
        public static final int zoomSliderMinValue=0x7f010011;
        public static final int zoomSliderStartValue=0x7f010013;
    }
    public static final class drawable {
        public static final int file=0x7f020063;
        public static final int folder=0x7f020064;
    }
    public static final class id {
        public static final int highStart=0x7f090003;
        public static final int left=0x7f090000;
        public static final int lowStart=0x7f090004;
        public static final int middle=0x7f090001;
        public static final int right=0x7f090002;
    }
    public static final class string {
        public static final int Cancel=0x7f060000;
        public static final int Select=0x7f060001;
        public static final int Select_file=0x7f060003;
        public static final int Up=0x7f060002;
    }
    public static final class styleable {
        /** Attributes that can be used with a ScaledLayout_Layout.
           @see #ScaledLayout_Layout_scaledHeight
           @see #ScaledLayout_Layout_scaledWidth
           @see #ScaledLayout_Layout_scaledX
           @see #ScaledLayout_Layout_scaledY
         */
        public static final int[] ScaledLayout_Layout = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#scaledHeight}
          attribute's value can be found in the {@link #ScaledLayout_Layout} array.
        */
        public static final int ScaledLayout_Layout_scaledHeight = 3;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#scaledWidth}
          attribute's value can be found in the {@link #ScaledLayout_Layout} array.
        */
        public static final int ScaledLayout_Layout_scaledWidth = 2;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#scaledX}
          attribute's value can be found in the {@link #ScaledLayout_Layout} array.
        */
        public static final int ScaledLayout_Layout_scaledX = 0;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#scaledY}
          attribute's value can be found in the {@link #ScaledLayout_Layout} array.
        */
        public static final int ScaledLayout_Layout_scaledY = 1;
        /** Attributes that can be used with a ScaledLayout.
           @see #ScaledLayout_scaledLayoutHeight
           @see #ScaledLayout_scaledLayoutWidth
         */
        public static final int[] ScaledLayout = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#scaledLayoutHeight}
          attribute's value can be found in the {@link #ScaledLayout} array.
        */
        public static final int ScaledLayout_scaledLayoutHeight = 1;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#scaledLayoutWidth}
          attribute's value can be found in the {@link #ScaledLayout} array.
        */
        public static final int ScaledLayout_scaledLayoutWidth = 0;
        /** Attributes that can be used with a SliderView.
           @see #SliderView_sliderBackMaxPercent
           @see #SliderView_sliderBackMinPercent
           @see #SliderView_sliderBackgroundResource
           @see #SliderView_sliderDirection
           @see #SliderView_sliderKnobAlign
           @see #SliderView_sliderKnobResource
           @see #SliderView_sliderKnobWidthPercent
           @see #SliderView_sliderMaxValue
           @see #SliderView_sliderMinValue
           @see #SliderView_sliderValue
           @see #SliderView_sliderVibrate
         */
        public static final int[] SliderView = {
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 
            0x7f01000e, 0x7f01000f, 0x7f010010
        };
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderBackMaxPercent}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderBackMaxPercent = 2;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderBackMinPercent}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderBackMinPercent = 1;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderBackgroundResource}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderBackgroundResource = 0;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderDirection}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderDirection = 9;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderKnobAlign}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderKnobAlign = 5;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderKnobResource}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderKnobResource = 3;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderKnobWidthPercent}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderKnobWidthPercent = 4;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderMaxValue}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderMaxValue = 7;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderMinValue}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderMinValue = 6;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderValue}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderValue = 8;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#sliderVibrate}
          attribute's value can be found in the {@link #SliderView} array.
        */
        public static final int SliderView_sliderVibrate = 10;
        /** Attributes that can be used with a ZoomSlider.
           @see #ZoomSlider_zoomSliderMaxValue
           @see #ZoomSlider_zoomSliderMinValue
           @see #ZoomSlider_zoomSliderStartValue
         */
        public static final int[] ZoomSlider = {
            0x7f010011, 0x7f010012, 0x7f010013
        };
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#zoomSliderMaxValue}
          attribute's value can be found in the {@link #ZoomSlider} array.
        */
        public static final int ZoomSlider_zoomSliderMaxValue = 1;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#zoomSliderMinValue}
          attribute's value can be found in the {@link #ZoomSlider} array.
        */
        public static final int ZoomSlider_zoomSliderMinValue = 0;
        /**
          <p>This symbol is the offset where the {@link com.norlevio.library.R.attr#zoomSliderStartValue}
          attribute's value can be found in the {@link #ZoomSlider} array.
        */
        public static final int ZoomSlider_zoomSliderStartValue = 2;
    };
}
