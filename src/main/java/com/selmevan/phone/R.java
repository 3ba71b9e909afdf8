package com.selmevan.phone;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand=0x7f060021;

    public static int brand_container=0x7f060022;

    public static int bubble_in=0x7f060029;

    public static int bubble_in_text=0x7f06002a;

    public static int bubble_out=0x7f06002b;

    public static int bubble_out_text=0x7f06002c;

    public static int launcher_bg=0x7f060071;

    public static int meta_text=0x7f0602cd;

    public static int on_brand_container=0x7f060307;
  }

  public static final class drawable {
    private drawable() {}

    public static int avatar=0x7f080077;

    public static int badge=0x7f08007a;

    public static int bubble_in=0x7f080083;

    public static int bubble_out=0x7f080084;

    public static int dot=0x7f08009d;

    public static int ic_compose=0x7f0800b2;

    public static int ic_emoji=0x7f0800b3;

    public static int ic_launcher_fg=0x7f0800b5;

    public static int ic_mic=0x7f0800b9;

    public static int ic_photo=0x7f0800be;

    public static int ic_search=0x7f0800bf;

    public static int ic_stat=0x7f0800c1;
  }

  public static final class id {
    private id() {}

    public static int addr=0x7f090044;

    public static int attach=0x7f090050;

    public static int attachmentBox=0x7f090051;

    public static int attachmentLabel=0x7f090052;

    public static int attachmentPreview=0x7f090053;

    public static int avatar=0x7f090058;

    public static int banner=0x7f090059;

    public static int blocked=0x7f09005e;

    public static int body=0x7f090060;

    public static int bubble=0x7f090063;

    public static int checkBattery=0x7f09006e;

    public static int checkContacts=0x7f09006f;

    public static int checkNotif=0x7f090070;

    public static int checkSms=0x7f090071;

    public static int code=0x7f09007a;

    public static int counter=0x7f090084;

    public static int dot=0x7f09009d;

    public static int emoji=0x7f0900ad;

    public static int emojiPanel=0x7f0900ae;

    public static int empty=0x7f0900b4;

    public static int fab=0x7f0900bd;

    public static int fixBattery=0x7f0900c8;

    public static int fixButton=0x7f0900c9;

    public static int fixCard=0x7f0900ca;

    public static int fixContacts=0x7f0900cb;

    public static int fixNotif=0x7f0900cc;

    public static int fixSms=0x7f0900cd;

    public static int fixText=0x7f0900ce;

    public static int help=0x7f0900dd;

    public static int identityNote=0x7f0900e6;

    public static int input=0x7f0900ed;

    public static int inputBox=0x7f0900ee;

    public static int list=0x7f0900ff;

    public static int macInfo=0x7f090103;

    public static int manualBox=0x7f090104;

    public static int manualPair=0x7f090105;

    public static int manualToggle=0x7f090106;

    public static int media=0x7f09011f;

    public static int messages=0x7f090121;

    public static int meta=0x7f090122;

    public static int mic=0x7f090123;

    public static int msg=0x7f09012d;

    public static int name=0x7f090146;

    public static int numberBox=0x7f090155;

    public static int pairBox=0x7f090169;

    public static int pairMsg=0x7f09016a;

    public static int pairedBox=0x7f09016b;

    public static int pause=0x7f090174;

    public static int phone=0x7f090177;

    public static int pick=0x7f090178;

    public static int primary=0x7f09017e;

    public static int privacy=0x7f09017f;

    public static int recordBar=0x7f090184;

    public static int recordCancel=0x7f090185;

    public static int recordStop=0x7f090186;

    public static int recordText=0x7f090187;

    public static int removeAttachment=0x7f090189;

    public static int row=0x7f090191;

    public static int scan=0x7f090197;

    public static int scroll=0x7f090199;

    public static int search=0x7f09019e;

    public static int secondary=0x7f0901a9;

    public static int send=0x7f0901ad;

    public static int sender=0x7f0901ae;

    public static int settings=0x7f0901af;

    public static int snippet=0x7f0901bb;

    public static int stats=0x7f0901cd;

    public static int statusCard=0x7f0901ce;

    public static int statusSub=0x7f0901cf;

    public static int statusText=0x7f0901d0;

    public static int stepText=0x7f0901d1;

    public static int support=0x7f0901d6;

    public static int text=0x7f0901e7;

    public static int time=0x7f0901f7;

    public static int title=0x7f0901f8;

    public static int toBox=0x7f0901fb;

    public static int toField=0x7f0901fc;

    public static int toolbar=0x7f0901fe;

    public static int typeToggle=0x7f09020d;

    public static int unpair=0x7f090211;

    public static int unread=0x7f090212;

    public static int version=0x7f090216;
  }

  public static final class layout {
    private layout() {}

    public static int activity_help=0x7f0c001c;

    public static int activity_main=0x7f0c001d;

    public static int activity_settings=0x7f0c001e;

    public static int activity_setup=0x7f0c001f;

    public static int activity_thread=0x7f0c0020;

    public static int item_conversation=0x7f0c0037;

    public static int item_message=0x7f0c0038;
  }

  public static final class menu {
    private menu() {}

    public static int main=0x7f0e0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f12001c;
  }

  public static final class style {
    private style() {}

    public static int CheckRow=0x7f130122;

    public static int CheckText=0x7f130123;

    public static int FixButton=0x7f130124;

    public static int SectionHeader=0x7f130158;

    public static int Theme_IBT=0x7f13022b;
  }

  public static final class xml {
    private xml() {}

    public static int mms_files=0x7f150000;
  }
}
