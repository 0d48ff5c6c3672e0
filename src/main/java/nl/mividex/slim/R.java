package nl.mividex.slim;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040003;
        public static final int buttonblue=0x7f04000a;
        public static final int buttonblue2=0x7f04000b;
        public static final int buttonblue2_old=0x7f040008;
        public static final int buttonblue_old=0x7f040007;
        public static final int buttongray=0x7f04000c;
        public static final int buttongray2=0x7f04000d;
        public static final int main_background=0x7f040001;
        public static final int text=0x7f040004;
        public static final int textblue=0x7f040009;
        public static final int textblue_old=0x7f040006;
        public static final int textgray=0x7f040005;
        public static final int transparent_white=0x7f040000;
        public static final int white=0x7f040002;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int custom_button_blue=0x7f020001;
        public static final int custom_button_gray=0x7f020002;
        public static final int divider=0x7f020003;
        public static final int groupbox=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int myorderhomescreen=0x7f020006;
        public static final int page_header=0x7f020007;
        public static final int page_header_blue=0x7f020008;
        public static final int paper_bottom=0x7f020009;
        public static final int paper_middle=0x7f02000a;
        public static final int paper_top=0x7f02000b;
        public static final int rounded=0x7f02000c;
    }
    public static final class id {
        public static final int BonLayout=0x7f080009;
        public static final int buttonNo=0x7f080012;
        public static final int buttonQRCode=0x7f080005;
        public static final int buttonShortCode=0x7f080007;
        public static final int buttonShow=0x7f080000;
        public static final int buttonYes=0x7f080013;
        public static final int button_get_payment=0x7f080002;
        public static final int imageView1=0x7f08000b;
        public static final int imageView2=0x7f08000e;
        public static final int imageViewBarcode=0x7f080004;
        public static final int imageViewBonBottom=0x7f080010;
        public static final int imageViewBonTop=0x7f080008;
        public static final int linearLayout1=0x7f080003;
        public static final int linearLayoutYesNo=0x7f080011;
        public static final int pageHeader=0x7f080001;
        public static final int textViewAmount=0x7f08000f;
        public static final int textViewFrom=0x7f08000c;
        public static final int textViewMessage=0x7f08000d;
        public static final int textViewShortCode=0x7f080006;
        public static final int textViewVraag=0x7f08000a;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int slim_main=0x7f030001;
        public static final int slim_order=0x7f030002;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int menuinfo=0x7f050002;
        public static final int menusettings=0x7f050001;
        public static final int uitleg=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060001;
        public static final int MinitixDialogTheme=0x7f060000;
    }
}
