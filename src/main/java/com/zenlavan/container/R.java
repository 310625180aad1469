package com.zenlavan.container;

public final class R {
  private R() {}

  public static final class color {
    public static int capsule_ability_auth_message = 2131034155;
    public static int capsule_ability_auth_title = 2131034156;
    public static int capsule_page_background = 2131034157;
    public static int capsule_recovery_action_background = 2131034158;
    public static int capsule_recovery_action_text = 2131034159;
    public static int capsule_recovery_background = 2131034160;
    public static int capsule_recovery_message = 2131034161;
    public static int capsule_recovery_title = 2131034162;
    public static int capsule_splash_hint = 2131034163;
    public static int capsule_splash_title = 2131034164;

    private color() {}
  }

  public static final class drawable {
    public static int bg_ability_auth_action = 2131165263;
    public static int bg_ability_auth_dialog = 2131165264;
    public static int bg_mcp_recovery_action = 2131165265;
    public static int bg_mcp_recovery_dialog = 2131165266;
    public static int bg_permission_dialog = 2131165267;

    private drawable() {}
  }

  public static final class id {
    public static int ability_auth_always = 2131230726;
    public static int ability_auth_command = 2131230727;
    public static int ability_auth_deny = 2131230728;
    public static int ability_auth_message = 2131230729;
    public static int ability_auth_once = 2131230730;
    public static int ability_auth_title = 2131230731;
    public static int container_root = 2131230802;
    public static int error_message = 2131230814;
    public static int error_panel = 2131230815;
    public static int error_retry = 2131230816;
    public static int error_title = 2131230817;
    public static int permission_continue = 2131230850;
    public static int permission_later = 2131230851;
    public static int permission_message = 2131230852;
    public static int permission_title = 2131230853;
    public static int privacy_agree = 2131230854;
    public static int privacy_body = 2131230855;
    public static int privacy_decline = 2131230856;
    public static int privacy_panel = 2131230857;
    public static int privacy_title = 2131230858;
    public static int web_host = 2131230929;

    private id() {}
  }

  public static final class layout {
    public static int activity_web_container = 2131427356;
    public static int dialog_ability_auth = 2131427359;
    public static int dialog_mcp_recovery = 2131427360;
    public static int dialog_permission = 2131427361;

    private layout() {}
  }

  public static final class raw {
    public static int ability_security_seed = 2131558400;

    private raw() {}
  }

  public static final class string {
    public static int ability_auth_allow_always = 2131623963;
    public static int ability_auth_allow_once = 2131623964;
    public static int ability_auth_command = 2131623965;
    public static int ability_auth_data_fallback = 2131623966;
    public static int ability_auth_deny = 2131623967;
    public static int ability_auth_message = 2131623968;
    public static int ability_auth_title = 2131623969;
    public static int ability_level_d0 = 2131623970;
    public static int ability_level_d1 = 2131623971;
    public static int ability_level_d2 = 2131623972;
    public static int ability_level_d3 = 2131623973;
    public static int ability_level_d4 = 2131623974;
    public static int app_name = 2131623976;
    public static int container_load_failed = 2131623985;
    public static int container_preview_timeout = 2131623986;
    public static int container_retry = 2131623987;
    public static int mcp_agree = 2131623998;
    public static int mcp_decline = 2131623999;
    public static int mcp_open_failed = 2131624000;
    public static int mcp_permission_message = 2131624001;
    public static int mcp_permission_title = 2131624002;
    public static int mcp_permission_unknown_app = 2131624003;
    public static int mcp_privacy_message = 2131624004;
    public static int mcp_privacy_title = 2131624005;
    public static int mcp_privacy_unknown_app = 2131624006;
    public static int mcp_required_permissions = 2131624007;
    public static int mcp_target_app = 2131624008;
    public static int permission_continue = 2131624009;
    public static int permission_later = 2131624010;
    public static int privacy_agree = 2131624011;
    public static int privacy_body = 2131624012;
    public static int privacy_decline = 2131624013;
    public static int privacy_title = 2131624014;
    public static int self_update_downloading = 2131624016;
    public static int self_update_failed = 2131624017;
    public static int self_update_title = 2131624018;

    private string() {}
  }

  public static final class style {
    public static int Theme_Capsule = 2131689738;
    public static int Theme_Capsule_AbilityAuthDialog = 2131689739;
    public static int Theme_Capsule_Base = 2131689740;
    public static int Theme_Capsule_PermissionDialog = 2131689741;
    public static int Theme_Capsule_RecoveryDialog = 2131689742;
    public static int Widget_Capsule_AbilityAuthAction = 2131689825;
    public static int Widget_Capsule_RecoveryAction = 2131689826;

    private style() {}
  }

  public static final class xml {
    public static int aiapp_file_paths = 2131820544;

    private xml() {}
  }
}
