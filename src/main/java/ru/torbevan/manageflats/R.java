package ru.torbevan.manageflats;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f05000b;
        public static final int black_overlay=0x7f050000;
        public static final int c_b_blue=0x7f050007;
        public static final int c_b_green=0x7f050009;
        public static final int c_bledn=0x7f050005;
        public static final int c_blue=0x7f050001;
        public static final int c_bordo=0x7f050004;
        public static final int c_fiolet=0x7f05000d;
        public static final int c_green=0x7f050003;
        public static final int c_orang=0x7f05000c;
        public static final int c_red=0x7f050002;
        public static final int c_s_kor=0x7f050008;
        public static final int c_siren=0x7f05000a;
        public static final int c_wight=0x7f050006;
        public static final int Grey=0x7f05000e;
        public static final int Khaki=0x7f05000f;
        public static final int Hint=0x7f050010;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int add_small=0x7f020001;
        public static final int addcontact=0x7f020002;
        public static final int botton=0x7f020003;
        public static final int call=0x7f020004;
        public static final int check=0x7f020005;
        public static final int date=0x7f020006;
        public static final int delete=0x7f020007;
        public static final int delete_smal=0x7f020008;
        public static final int door=0x7f020009;
        public static final int edit=0x7f02000a;
        public static final int edittext=0x7f02000b;
        public static final int home=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int ic_open=0x7f02000e;
        public static final int key=0x7f02000f;
        public static final int list=0x7f020010;
        public static final int list1=0x7f020011;
        public static final int list2=0x7f020012;
        public static final int lock=0x7f020013;
        public static final int minion1=0x7f020014;
        public static final int minion_sky=0x7f020015;
        public static final int minion_small=0x7f020016;
        public static final int minion_small1=0x7f020017;
        public static final int nocheck=0x7f020018;
        public static final int org=0x7f020019;
        public static final int pencil=0x7f02001a;
        public static final int phone=0x7f02001b;
        public static final int phone_small=0x7f02001c;
        public static final int prev=0x7f02001d;
        public static final int refresh=0x7f02001e;
        public static final int save=0x7f02001f;
        public static final int save1=0x7f020020;
        public static final int save1_small=0x7f020021;
        public static final int send=0x7f020022;
        public static final int send1=0x7f020023;
        public static final int setting=0x7f020024;
        public static final int user=0x7f020025;
        public static final int user1=0x7f020026;
        public static final int user1_small=0x7f020027;
        public static final int user_add=0x7f020028;
        public static final int user_add_small=0x7f020029;
        public static final int user_edit=0x7f02002a;
        public static final int user_edit_small=0x7f02002b;
    }
    public static final class id {
        public static final int action_settings=0x7f0a003d;
        public static final int action_clients=0x7f0a003e;
        public static final int action_tel=0x7f0a003f;
        public static final int action_refresh=0x7f0a0040;
        public static final int action_exit=0x7f0a0041;
        public static final int tvSearchClients=0x7f0a0000;
        public static final int ivAddClients=0x7f0a0001;
        public static final int llAddClient=0x7f0a0002;
        public static final int ivAddContact=0x7f0a0003;
        public static final int ivSaveClient=0x7f0a0005;
        public static final int etClient=0x7f0a0004;
        public static final int lvClients=0x7f0a0006;
        public static final int etClientToTel=0x7f0a0007;
        public static final int llAddTel=0x7f0a0009;
        public static final int ivAddTel=0x7f0a0008;
        public static final int etAddTel=0x7f0a000b;
        public static final int ivSaveTel=0x7f0a000c;
        public static final int lvTel=0x7f0a000d;
        public static final int scrollView1=0x7f0a000e;
        public static final int llFlat=0x7f0a000f;
        public static final int tvIMEI=0x7f0a0011;
        public static final int ntvIMEI=0x7f0a0010;
        public static final int llClient=0x7f0a0012;
        public static final int tvClient=0x7f0a0014;
        public static final int ntvClient=0x7f0a0013;
        public static final int etAdress=0x7f0a0017;
        public static final int ntvAdress=0x7f0a0016;
        public static final int textView1=0x7f0a0019;
        public static final int ntvNumTel=0x7f0a0018;
        public static final int etNumTel=0x7f0a001a;
        public static final int ntvTO=0x7f0a001b;
        public static final int etTO=0x7f0a001c;
        public static final int ntvTOS=0x7f0a001d;
        public static final int cbNumKeyb=0x7f0a001e;
        public static final int cbLog=0x7f0a001f;
        public static final int tvLastUpdT=0x7f0a0020;
        public static final int tvLastUpdD=0x7f0a0021;
        public static final int tvCapLogs=0x7f0a000a;
        public static final int btSend=0x7f0a0022;
        public static final int btMainLog=0x7f0a0023;
        public static final int ibCall=0x7f0a0024;
        public static final int bOpen=0x7f0a0025;
        public static final int tvMyTel=0x7f0a0026;
        public static final int etSearchTel=0x7f0a0027;
        public static final int ivRefreshFlats=0x7f0a002a;
        public static final int tvCapFlats=0x7f0a0029;
        public static final int lvSpisCont=0x7f0a0028;
        public static final int lvFlats=0x7f0a002b;
        public static final int llItemClients=0x7f0a002c;
        public static final int tvClients=0x7f0a002d;
        public static final int ivUserEdit=0x7f0a002e;
        public static final int tvCont=0x7f0a002f;
        public static final int ivAddCont=0x7f0a0030;
        public static final int llItemFlats=0x7f0a0031;
        public static final int tvFlats=0x7f0a0032;
        public static final int tvClientFlas=0x7f0a0033;
        public static final int ivLogs=0x7f0a0034;
        public static final int llItemLog=0x7f0a0035;
        public static final int ivLogOpen=0x7f0a0036;
        public static final int tvLogPhone=0x7f0a0037;
        public static final int tvLogTime=0x7f0a0038;
        public static final int tvTel=0x7f0a0039;
        public static final int lvLogs=0x7f0a003c;
        public static final int tvLogFlats=0x7f0a003b;
        public static final int ivDelClient=0x7f0a0015;
        public static final int ivDelTel=0x7f0a003a;
    }
    public static final class layout {
        public static final int activity_clients=0x7f030000;
        public static final int activity_clients_tel=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_my_tel=0x7f030003;
        public static final int activity_phone_book=0x7f030004;
        public static final int activity_run=0x7f030005;
        public static final int itemclients=0x7f030006;
        public static final int itemcontact=0x7f030007;
        public static final int itemflats=0x7f030008;
        public static final int itemlog=0x7f030009;
        public static final int itemtel=0x7f03000a;
        public static final int logs=0x7f03000b;
    }
    public static final class menu {
        public static final int clients=0x7f090000;
        public static final int main=0x7f090001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070001;
        public static final int action_settings=0x7f070002;
        public static final int action_exit=0x7f070003;
        public static final int action_refresh=0x7f070004;
        public static final int title_activity_clients=0x7f070005;
        public static final int title_activity_clients_tel=0x7f070006;
        public static final int title_activity_my_tel=0x7f070007;
        public static final int title_activity_run=0x7f070008;
        public static final int title_activity_phone_book=0x7f070009;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int PreferencesTheme=0x7f080002;
        public static final int AlertDialogCustom=0x7f080003;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
