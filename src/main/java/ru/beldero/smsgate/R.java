package ru.beldero.smsgate;

public final class R {
  private R() {}

  public static final class color {
    public static int alert_card_bg = 0x7f05001b;
    public static int alert_card_stroke = 0x7f05001c;
    public static int brand_on_primary = 0x7f050023;
    public static int brand_on_primary_container = 0x7f050024;
    public static int brand_primary = 0x7f050025;
    public static int brand_primary_container = 0x7f050026;
    public static int icon_background = 0x7f050065;
    public static int status_err_bg = 0x7f050304;
    public static int status_err_fg = 0x7f050305;
    public static int status_neutral_bg = 0x7f050306;
    public static int status_neutral_fg = 0x7f050307;
    public static int status_ok_bg = 0x7f050308;
    public static int status_ok_fg = 0x7f050309;
    public static int status_warn_bg = 0x7f05030a;
    public static int status_warn_fg = 0x7f05030b;
    public static int step_todo = 0x7f05030c;

    private color() {}
  }

  public static final class drawable {
    public static int bg_status_chip = 0x7f070079;
    public static int ic_launcher_foreground = 0x7f070091;
    public static int ic_step_done = 0x7f07009a;
    public static int ic_step_todo = 0x7f07009b;
    public static int ic_step_warn = 0x7f07009c;

    private drawable() {}
  }

  public static final class id {
    public static int barDay = 0x7f080051;
    public static int barHour = 0x7f080052;
    public static int btnCancel = 0x7f08005a;
    public static int btnClearLog = 0x7f08005b;
    public static int btnInboundAck = 0x7f08005c;
    public static int btnJournalAck = 0x7f08005d;
    public static int btnPrivacy = 0x7f08005e;
    public static int btnReport = 0x7f08005f;
    public static int btnRun = 0x7f080060;
    public static int btnSave = 0x7f080061;
    public static int btnSetupEdit = 0x7f080062;
    public static int cardAlert = 0x7f080065;
    public static int cardInbound = 0x7f080066;
    public static int cardLog = 0x7f080067;
    public static int cardSetup = 0x7f080068;
    public static int cardState = 0x7f080069;
    public static int etBatch = 0x7f0800ad;
    public static int etDelay = 0x7f0800ae;
    public static int etToken = 0x7f0800af;
    public static int etUrl = 0x7f0800b0;
    public static int layoutSteps = 0x7f0800e1;
    public static int rowSave = 0x7f080160;
    public static int rowSetupDone = 0x7f080161;
    public static int rowShare = 0x7f080162;
    public static int rowUpload = 0x7f080163;
    public static int step1Btn = 0x7f080198;
    public static int step1Icon = 0x7f080199;
    public static int step1Sub = 0x7f08019a;
    public static int step2Btn = 0x7f08019b;
    public static int step2Icon = 0x7f08019c;
    public static int step2Sub = 0x7f08019d;
    public static int step3Btn = 0x7f08019e;
    public static int step3Icon = 0x7f08019f;
    public static int step3Sub = 0x7f0801a0;
    public static int step4Btn = 0x7f0801a1;
    public static int step4Icon = 0x7f0801a2;
    public static int step4Sub = 0x7f0801a3;
    public static int step5Btn = 0x7f0801a4;
    public static int step5Icon = 0x7f0801a5;
    public static int step5Sub = 0x7f0801a6;
    public static int swEnabled = 0x7f0801ab;
    public static int swInbound = 0x7f0801ac;
    public static int tilUrl = 0x7f0801cb;
    public static int tvAlert = 0x7f0801df;
    public static int tvHint = 0x7f0801e0;
    public static int tvInbound = 0x7f0801e1;
    public static int tvInboundState = 0x7f0801e2;
    public static int tvLastRun = 0x7f0801e3;
    public static int tvLimitsDay = 0x7f0801e4;
    public static int tvLimitsHour = 0x7f0801e5;
    public static int tvLog = 0x7f0801e6;
    public static int tvSetupDoneSub = 0x7f0801e7;
    public static int tvSetupStep = 0x7f0801e8;
    public static int tvStatusChip = 0x7f0801e9;
    public static int tvVersion = 0x7f0801ea;
    public static int tvWatchdog = 0x7f0801eb;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int activity_settings = 0x7f0b001d;
    public static int bottom_sheet_report = 0x7f0b001e;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int btn_battery = 0x7f0f0024;
    public static int btn_cancel = 0x7f0f0025;
    public static int btn_check = 0x7f0f0026;
    public static int btn_clear_log = 0x7f0f0027;
    public static int btn_edit = 0x7f0f0028;
    public static int btn_enable = 0x7f0f0029;
    public static int btn_inbound_ack = 0x7f0f002a;
    public static int btn_journal_ack = 0x7f0f002b;
    public static int btn_perm = 0x7f0f002c;
    public static int btn_privacy = 0x7f0f002d;
    public static int btn_report = 0x7f0f002e;
    public static int btn_run = 0x7f0f002f;
    public static int btn_save = 0x7f0f0030;
    public static int btn_set = 0x7f0f0031;
    public static int card_alert = 0x7f0f0039;
    public static int card_log = 0x7f0f003a;
    public static int card_setup = 0x7f0f003b;
    public static int card_state = 0x7f0f003c;
    public static int cd_step_state = 0x7f0f003d;
    public static int hint_url = 0x7f0f0048;
    public static int label_batch = 0x7f0f004b;
    public static int label_delay = 0x7f0f004c;
    public static int label_last_run = 0x7f0f004d;
    public static int label_limit_day = 0x7f0f004e;
    public static int label_limit_hour = 0x7f0f004f;
    public static int label_token = 0x7f0f0050;
    public static int label_url = 0x7f0f0051;
    public static int report_save = 0x7f0f00bb;
    public static int report_save_sub = 0x7f0f00bc;
    public static int report_share = 0x7f0f00bd;
    public static int report_share_sub = 0x7f0f00be;
    public static int report_subtitle = 0x7f0f00bf;
    public static int report_title = 0x7f0f00c0;
    public static int report_upload = 0x7f0f00c1;
    public static int report_upload_sub = 0x7f0f00c2;
    public static int section_about = 0x7f0f00c7;
    public static int section_inbound = 0x7f0f00c8;
    public static int section_sending = 0x7f0f00c9;
    public static int section_server = 0x7f0f00ca;
    public static int setup_done_title = 0x7f0f00cb;
    public static int status_attention = 0x7f0f00ce;
    public static int status_inbound_only = 0x7f0f00d0;
    public static int status_stopped = 0x7f0f00d1;
    public static int status_unconfigured = 0x7f0f00d2;
    public static int status_working = 0x7f0f00d3;
    public static int step_battery = 0x7f0f00d4;
    public static int step_check = 0x7f0f00d5;
    public static int step_enable = 0x7f0f00d6;
    public static int step_perm = 0x7f0f00d7;
    public static int step_server = 0x7f0f00d8;
    public static int sw_enabled = 0x7f0f00d9;
    public static int text_inbound_hint = 0x7f0f00da;
    public static int text_limits_fixed = 0x7f0f00db;
    public static int text_setup_link_hint = 0x7f0f00dc;
    public static int title_settings = 0x7f0f00dd;

    private string() {}
  }

  public static final class style {
    public static int Theme_SmsGate = 0x7f100274;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f120000;

    private xml() {}
  }
}
