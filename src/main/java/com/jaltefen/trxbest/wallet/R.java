package com.jaltefen.trxbest.wallet;

public final class R {

  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int about = 2131820571;

    public static int account_not_activated = 2131820572;

    public static int add_provider = 2131820573;

    public static int amount_decimal_limit = 2131820574;

    public static int amount_out_of_range = 2131820575;

    public static int amount_positive = 2131820576;

    public static int app_auth_copy_id = 2131820578;

    public static int app_auth_disabled = 2131820579;

    public static int app_auth_id_missing = 2131820580;

    public static int app_auth_id_value = 2131820581;

    public static int app_auth_pending = 2131820582;

    public static int app_auth_recovery = 2131820583;

    public static int app_auth_unavailable = 2131820584;

    public static int assets = 2131820586;

    public static int back = 2131820587;

    public static int backup_recovery_phrase = 2131820588;

    public static int backup_written = 2131820589;

    public static int bandwidth_label = 2131820590;

    public static int batch_activation_cost = 2131820591;

    public static int batch_activation_label = 2131820592;

    public static int batch_amount = 2131820593;

    public static int batch_available = 2131820594;

    public static int batch_balance_heading = 2131820595;

    public static int batch_bandwidth_bytes = 2131820596;

    public static int batch_bandwidth_covered = 2131820597;

    public static int batch_bandwidth_label = 2131820598;

    public static int batch_confirm_all = 2131820599;

    public static int batch_count = 2131820600;

    public static int batch_energy_cost = 2131820601;

    public static int batch_energy_units = 2131820602;

    public static int batch_insufficient_balance = 2131820603;

    public static int batch_limit = 2131820604;

    public static int batch_network_total = 2131820605;

    public static int batch_quote_changed = 2131820606;

    public static int batch_rental_cost = 2131820607;

    public static int batch_rental_label = 2131820608;

    public static int batch_required = 2131820609;

    public static int batch_review_title = 2131820610;

    public static int batch_summary_heading = 2131820611;

    public static int batch_total_trx = 2131820612;

    public static int broadcast_unknown_check_chain = 2131820619;

    public static int broadcast_unknown_no_repeat = 2131820620;

    public static int cancel = 2131820628;

    public static int chain_unconfirmed_no_rebroadcast = 2131820629;

    public static int change_pin = 2131820630;

    public static int clear = 2131820634;

    public static int clear_diagnostic_log = 2131820635;

    public static int clear_diagnostic_log_confirmation = 2131820636;

    public static int clock_skew_close = 2131820638;

    public static int clock_skew_message = 2131820639;

    public static int clock_skew_settings = 2131820640;

    public static int confirm_delete_wallet = 2131820661;

    public static int confirm_pin = 2131820662;

    public static int confirmation_activation = 2131820663;

    public static int confirmation_amount = 2131820664;

    public static int confirmation_bandwidth = 2131820665;

    public static int confirmation_burn = 2131820666;

    public static int confirmation_burned = 2131820667;

    public static int confirmation_energy_available = 2131820668;

    public static int confirmation_energy_needed = 2131820669;

    public static int confirmation_network = 2131820670;

    public static int confirmation_new_account = 2131820671;

    public static int confirmation_no_usdt = 2131820672;

    public static int confirmation_recipient = 2131820673;

    public static int confirmation_rent = 2131820674;

    public static int confirmation_rent_detail = 2131820675;

    public static int confirmation_shortfall = 2131820676;

    public static int contact_support = 2131820677;

    public static int contract_build_failed = 2131820678;

    public static int copied = 2131820679;

    public static int copy_address = 2131820680;

    public static int copy_diagnostic_log = 2131820681;

    public static int copy_private_key = 2131820682;

    public static int copy_receiving_address = 2131820683;

    public static int copy_wallet_address = 2131820684;

    public static int create_new_wallet = 2131820685;

    public static int create_wallet = 2131820686;

    public static int current_wallet = 2131820866;

    public static int current_wallet_save_failed = 2131820867;

    public static int delete = 2131820870;

    public static int delete_failed = 2131820871;

    public static int delete_wallet = 2131820872;

    public static int delete_wallet_mnemonic_confirmation = 2131820873;

    public static int delete_wallet_private_key_confirmation = 2131820874;

    public static int diagnostic_log_copied = 2131820875;

    public static int diagnostic_log_copy_failed = 2131820876;

    public static int diagnostics = 2131820877;

    public static int diagnostics_hidden = 2131820878;

    public static int diagnostics_shown = 2131820879;

    public static int duplicate_address = 2131820881;

    public static int edit_provider = 2131820882;

    public static int encryption_key_lost = 2131820883;

    public static int energy_already_sufficient = 2131820884;

    public static int energy_estimation_failed = 2131820885;

    public static int energy_insufficient_continue = 2131820886;

    public static int energy_insufficient_rental_unverified = 2131820887;

    public static int energy_insufficient_unverified = 2131820888;

    public static int energy_label = 2131820889;

    public static int energy_not_received = 2131820890;

    public static int energy_providers = 2131820891;

    public static int enter_current_pin = 2131820892;

    public static int enter_pin = 2131820893;

    public static int enter_pin_confirm = 2131820894;

    public static int enter_private_key = 2131820895;

    public static int enter_recovery_phrase = 2131820896;

    public static int enter_wallet = 2131820897;

    public static int error = 2131820898;

    public static int export_private_key = 2131820910;

    public static int flash_rent_provider = 2131820915;

    public static int follow_system = 2131820916;

    public static int gcm_defaultSenderId = 2131820917;

    public static int google_api_key = 2131820918;

    public static int google_app_id = 2131820919;

    public static int google_crash_reporting_api_key = 2131820920;

    public static int google_storage_bucket = 2131820921;

    public static int help_faq = 2131820922;

    public static int history = 2131820924;

    public static int history_chain_failed = 2131820925;

    public static int history_detail_close = 2131820926;

    public static int history_detail_failure = 2131820927;

    public static int history_detail_from = 2131820928;

    public static int history_detail_hash = 2131820929;

    public static int history_detail_missing = 2131820930;

    public static int history_detail_status = 2131820931;

    public static int history_detail_time = 2131820932;

    public static int history_detail_title = 2131820933;

    public static int history_detail_to = 2131820934;

    public static int history_http_failed = 2131820935;

    public static int history_incomplete = 2131820936;

    public static int history_load_failed = 2131820937;

    public static int history_preparation_failed = 2131820938;

    public static int history_rental_incomplete = 2131820939;

    public static int history_result_unknown = 2131820940;

    public static int history_transaction_missing = 2131820941;

    public static int home = 2131820942;

    public static int import_action = 2131820944;

    public static int import_existing_wallet = 2131820945;

    public static int import_wallet = 2131820946;

    public static int invalid_address_line = 2131820949;

    public static int invalid_energy_estimate = 2131820950;

    public static int invalid_node_transaction = 2131820951;

    public static int invalid_official_configuration = 2131820952;

    public static int invalid_receiving_address = 2131820953;

    public static int invalid_recipient = 2131820954;

    public static int invalid_rental_address = 2131820955;

    public static int invalid_tron_address = 2131820956;

    public static int invalid_wallet_address = 2131820957;

    public static int key_data_corrupt = 2131820959;

    public static int keys_local_only = 2131820960;

    public static int language = 2131820961;

    public static int language_save_failed = 2131820962;

    public static int local_data_unreadable = 2131820963;

    public static int local_decryption_failed = 2131820964;

    public static int mainnet = 2131821038;

    public static int mainnet_dropdown = 2131821039;

    public static int manage_wallets = 2131821040;

    public static int me = 2131821063;

    public static int my_providers = 2131821126;

    public static int network = 2131821128;

    public static int network_save_failed = 2131821129;

    public static int nile_funds_unverified = 2131821130;

    public static int nile_test_provider = 2131821131;

    public static int nile_verified_only = 2131821132;

    public static int no_recovery_phrase = 2131821133;

    public static int no_rentals = 2131821134;

    public static int no_screenshot_cloud = 2131821135;

    public static int no_transactions = 2131821136;

    public static int no_verified_official_providers = 2131821137;

    public static int notifications = 2131821139;

    public static int notifications_description = 2131821140;

    public static int official_provider_footer = 2131821141;

    public static int official_providers = 2131821142;

    public static int ok = 2131821143;

    public static int payment_time_missing = 2131821149;

    public static int payment_unconfirmed = 2131821150;

    public static int pending_history_broadcasted = 2131821151;

    public static int pending_history_dismiss = 2131821152;

    public static int pending_history_draft = 2131821153;

    public static int pending_history_energy_ready = 2131821154;

    public static int pending_history_official_timeout = 2131821155;

    public static int pending_history_ready = 2131821156;

    public static int pending_history_renting = 2131821157;

    public static int pending_history_support = 2131821158;

    public static int pending_history_timeout = 2131821159;

    public static int pin_digits_entered = 2131821160;

    public static int pin_keep_safe = 2131821161;

    public static int pin_mismatch = 2131821162;

    public static int pin_mismatch_reset = 2131821163;

    public static int pin_read_failed = 2131821164;

    public static int pin_recovery_description = 2131821165;

    public static int pin_save_failed = 2131821166;

    public static int pin_six_digits = 2131821167;

    public static int pin_write_failed_backup = 2131821168;

    public static int poisoning_checked = 2131821169;

    public static int poisoning_copy_anyway = 2131821170;

    public static int poisoning_copy_title = 2131821171;

    public static int poisoning_dust = 2131821172;

    public static int poisoning_hidden_count = 2131821173;

    public static int poisoning_hide_suspicious = 2131821174;

    public static int poisoning_lookalike = 2131821175;

    public static int poisoning_possible_scam = 2131821176;

    public static int poisoning_save_failed = 2131821177;

    public static int private_key = 2131821178;

    public static int private_key_address_mismatch = 2131821179;

    public static int private_key_clipboard_warning = 2131821180;

    public static int private_key_copy_failed = 2131821181;

    public static int private_key_never_share = 2131821182;

    public static int private_key_out_of_range = 2131821183;

    public static int private_key_read_failed = 2131821184;

    public static int private_key_wallet_backup_notice = 2131821185;

    public static int project_id = 2131821186;

    public static int provider_address_hint = 2131821187;

    public static int provider_decrease_multiplier = 2131821188;

    public static int provider_duration_footer = 2131821189;

    public static int provider_edit = 2131821190;

    public static int provider_energy = 2131821191;

    public static int provider_increase_multiplier = 2131821192;

    public static int provider_multiplier = 2131821193;

    public static int provider_multiplier_unsupported = 2131821194;

    public static int provider_name_optional = 2131821195;

    public static int provider_price = 2131821196;

    public static int provider_rate = 2131821197;

    public static int provider_rental_footer = 2131821198;

    public static int provider_save_failed = 2131821199;

    public static int push_capacity = 2131821200;

    public static int push_contract_body = 2131821201;

    public static int push_google_unavailable = 2131821202;

    public static int push_guidance_background = 2131821203;

    public static int push_guidance_battery = 2131821204;

    public static int push_guidance_continue = 2131821205;

    public static int push_guidance_done = 2131821206;

    public static int push_guidance_google = 2131821207;

    public static int push_guidance_title = 2131821208;

    public static int push_hide_amount = 2131821209;

    public static int push_history_contract = 2131821210;

    public static int push_history_reward = 2131821211;

    public static int push_history_unstake = 2131821212;

    public static int push_network_unavailable = 2131821213;

    public static int push_open_settings = 2131821214;

    public static int push_opt_in_description = 2131821215;

    public static int push_opt_in_enable = 2131821216;

    public static int push_opt_in_not_now = 2131821217;

    public static int push_opt_in_title = 2131821218;

    public static int push_privacy = 2131821219;

    public static int push_received_body = 2131821220;

    public static int push_received_hidden = 2131821221;

    public static int push_retry = 2131821222;

    public static int push_reward_body = 2131821223;

    public static int push_setup_unavailable = 2131821224;

    public static int push_sync_failed = 2131821225;

    public static int push_unstake_body = 2131821226;

    public static int receive = 2131821229;

    public static int receive_notifications = 2131821230;

    public static int receive_qr_description = 2131821231;

    public static int receive_shortcut = 2131821232;

    public static int received = 2131821233;

    public static int recovery_phrase = 2131821234;

    public static int recovery_phrase_never_share = 2131821235;

    public static int recovery_phrase_paper_backup = 2131821236;

    public static int recovery_phrase_read_failed = 2131821237;

    public static int recovery_phrase_warning = 2131821238;

    public static int rental_arrival_unknown = 2131821239;

    public static int rental_arrived = 2131821240;

    public static int rental_energy_expired = 2131821241;

    public static int rental_expired_unknown = 2131821242;

    public static int rental_hash_immutable = 2131821243;

    public static int rental_hash_mismatch = 2131821244;

    public static int rental_hour_expired = 2131821245;

    public static int rental_id_missing = 2131821246;

    public static int rental_not_arrived = 2131821247;

    public static int rental_payment_failed = 2131821248;

    public static int rental_summary = 2131821249;

    public static int rental_transfer_unverified = 2131821250;

    public static int rentals = 2131821251;

    public static int rentals_empty_description = 2131821252;

    public static int rentals_load_failed = 2131821253;

    public static int resources = 2131821254;

    public static int resources_load_failed = 2131821255;

    public static int resources_loading = 2131821256;

    public static int resources_low = 2131821257;

    public static int retry = 2131821258;

    public static int retry_not_allowed = 2131821259;

    public static int retry_resources = 2131821260;

    public static int retry_save_wallet = 2131821261;

    public static int retrying = 2131821262;

    public static int return_to_import = 2131821263;

    public static int security = 2131821268;

    public static int select_word = 2131821269;

    public static int send = 2131821271;

    public static int sent = 2131821272;

    public static int set_pin = 2131821273;

    public static int share_address = 2131821274;

    public static int share_diagnostic_log = 2131821275;

    public static int signed_id_mismatch = 2131821278;

    public static int signing_key_mismatch = 2131821279;

    public static int single_insufficient_balance = 2131821280;

    public static int single_quote_changed = 2131821281;

    public static int support = 2131821286;

    public static int support_safety = 2131821287;

    public static int telegram_community = 2131821290;

    public static int testnet_receive_warning = 2131821292;

    public static int transaction_rejected = 2131821295;

    public static int transaction_time_invalid = 2131821296;

    public static int transaction_verification_failed = 2131821297;

    public static int transactions = 2131821298;

    public static int transactions_empty_description = 2131821299;

    public static int transfer_address_placeholder = 2131821300;

    public static int transfer_amount_label = 2131821301;

    public static int transfer_balance = 2131821302;

    public static int transfer_batch = 2131821303;

    public static int transfer_batch_burn = 2131821304;

    public static int transfer_batch_format = 2131821305;

    public static int transfer_batch_rent = 2131821306;

    public static int transfer_batch_submit = 2131821307;

    public static int transfer_batch_total = 2131821308;

    public static int transfer_camera_permission = 2131821309;

    public static int transfer_confirm_sign = 2131821310;

    public static int transfer_confirm_title = 2131821311;

    public static int transfer_confirmed = 2131821312;

    public static int transfer_continue = 2131821313;

    public static int transfer_copy_hash = 2131821314;

    public static int transfer_details = 2131821315;

    public static int transfer_estimating = 2131821316;

    public static int transfer_failed = 2131821317;

    public static int transfer_failed_dialog_title = 2131821318;

    public static int transfer_hash_immutable = 2131821319;

    public static int transfer_in_progress = 2131821320;

    public static int transfer_incomplete = 2131821321;

    public static int transfer_invalid_address = 2131821322;

    public static int transfer_max = 2131821323;

    public static int transfer_own_address = 2131821324;

    public static int transfer_paste = 2131821325;

    public static int transfer_pending = 2131821326;

    public static int transfer_pending_dialog_message = 2131821327;

    public static int transfer_pending_dialog_title = 2131821328;

    public static int transfer_progress_wait = 2131821329;

    public static int transfer_recipient = 2131821330;

    public static int transfer_result = 2131821331;

    public static int transfer_results = 2131821332;

    public static int transfer_resume_requires_user = 2131821333;

    public static int transfer_scan = 2131821334;

    public static int transfer_scan_invalid = 2131821335;

    public static int transfer_sending_index = 2131821336;

    public static int transfer_single = 2131821337;

    public static int transfer_stage_broadcast = 2131821338;

    public static int transfer_stage_confirming = 2131821339;

    public static int transfer_stage_energy = 2131821340;

    public static int transfer_stage_rental = 2131821341;

    public static int transfer_still_pending = 2131821342;

    public static int transfer_waiting = 2131821343;

    public static int tron_address = 2131821344;

    public static int tron_only_warning = 2131821345;

    public static int update_webview = 2131821346;

    public static int validating = 2131821347;

    public static int version = 2131821348;

    public static int version_gate_available = 2131821349;

    public static int version_gate_close = 2131821350;

    public static int version_gate_message = 2131821351;

    public static int version_gate_required = 2131821352;

    public static int version_gate_retry = 2131821353;

    public static int version_gate_update = 2131821354;

    public static int wallet = 2131821355;

    public static int wallet_app_name = 2131821356;

    public static int wallet_create_failed = 2131821357;

    public static int wallet_creating = 2131821358;

    public static int wallet_deleted_selection_failed = 2131821359;

    public static int wallet_draft_lost = 2131821360;

    public static int wallet_exists = 2131821361;

    public static int wallet_import_failed = 2131821362;

    public static int wallet_intro = 2131821363;

    public static int wallet_key_missing = 2131821364;

    public static int wallet_key_recovery_needed = 2131821365;

    public static int wallet_keys_unavailable_warning = 2131821366;

    public static int wallet_locked_missing_keys = 2131821367;

    public static int wallet_name = 2131821368;

    public static int wallet_number = 2131821369;

    public static int wallet_ready = 2131821370;

    public static int wallet_rename = 2131821371;

    public static int wallet_rename_failed = 2131821372;

    public static int wallet_rename_save = 2131821373;

    public static int wallet_rename_title = 2131821374;

    public static int wallet_save_incomplete = 2131821375;

    public static int wallet_saved_home_failed = 2131821376;

    public static int wallet_saved_management_failed = 2131821377;

    public static int wallet_storage_failed = 2131821378;

    public static int wallet_switch_failed = 2131821379;

    public static int webview_update_required = 2131821380;

    public static int wrong_pin = 2131821381;

    public static int wrong_pin_retry = 2131821382;

    public static int wrong_word = 2131821383;

    public static int address_risk = 2131820544;

    public static int app_auth_id_copy = 2131820545;

    public static int batch_duplicate_address = 2131820546;

    public static int batch_estimate_progress = 2131820547;

    public static int batch_invalid_amount = 2131820548;

    public static int batch_invalid_precision = 2131820549;

    public static int batch_submit = 2131820550;

    public static int clock_skew_dismiss = 2131820551;

    public static int clock_skew_open_settings = 2131820552;

    public static int confirm = 2131820553;

    public static int deposit_address = 2131820554;

    public static int energy_per_unit = 2131820555;

    public static int feepay_about_energy = 2131820556;

    public static int feepay_amount_low = 2131820557;

    public static int feepay_balance_low = 2131820558;

    public static int feepay_basis = 2131820559;

    public static int feepay_breakdown = 2131820560;

    public static int feepay_burn_less = 2131820561;

    public static int feepay_changed = 2131820562;

    public static int feepay_confirm = 2131820563;

    public static int feepay_cost = 2131820564;

    public static int feepay_energy = 2131820565;

    public static int feepay_expired = 2131820566;

    public static int feepay_explain_energy = 2131820567;

    public static int feepay_failed = 2131820568;

    public static int feepay_failed_user = 2131820569;

    public static int feepay_frozen = 2131820570;

    public static int feepay_history_processing = 2131820577;

    public static int feepay_history_retry = 2131820585;

    public static int feepay_included = 2131820613;

    public static int feepay_incomplete = 2131820614;

    public static int feepay_insufficient = 2131820615;

    public static int feepay_keep_trx = 2131820616;

    public static int feepay_later = 2131820617;

    public static int feepay_max = 2131820618;

    public static int feepay_network_fee = 2131820621;

    public static int feepay_not_available = 2131820622;

    public static int feepay_not_enough_trx = 2131820623;

    public static int feepay_option = 2131820624;

    public static int feepay_pending = 2131820625;

    public static int feepay_quote_expired = 2131820626;

    public static int feepay_refresh = 2131820627;

    public static int feepay_rent_less = 2131820631;

    public static int feepay_resend = 2131820632;

    public static int feepay_retry = 2131820633;

    public static int feepay_retry_failed = 2131820637;

    public static int feepay_retryable = 2131820641;

    public static int feepay_state_changed = 2131820642;

    public static int feepay_total = 2131820643;

    public static int feepay_unavailable = 2131820644;

    public static int feepay_use_max = 2131820645;

    public static int feepay_valid = 2131820646;

    public static int flash_quote_changed = 2131820647;

    public static int flash_quote_unavailable = 2131820648;

    public static int home_free_energy = 2131820649;

    public static int home_promo_remaining = 2131820650;

    public static int home_promo_sold_out = 2131820651;

    public static int home_unfinished = 2131820652;

    public static int import_checksum = 2131820653;

    public static int import_key_format = 2131820654;

    public static int import_key_length = 2131820655;

    public static int import_safety_note = 2131820656;

    public static int import_unknown_word = 2131820657;

    public static int import_watch_link = 2131820658;

    public static int import_word_count = 2131820659;

    public static int mainnet_upper = 2131820660;

    public static int max_multiplier = 2131820687;

    public static int open_system_notification_settings = 2131820688;

    public static int paste = 2131820689;

    public static int pin_cancel = 2131820690;

    public static int price_per_unit = 2131820691;

    public static int promo_delegate_failed = 2131820692;

    public static int promo_free = 2131820693;

    public static int promo_remaining = 2131820694;

    public static int promo_sold_out = 2131820695;

    public static int promo_unavailable = 2131820696;

    public static int promo_waiting = 2131820697;

    public static int provider_multiplier_decrease = 2131820698;

    public static int provider_multiplier_increase = 2131820699;

    public static int provider_name = 2131820700;

    public static int provider_qr_scanner_title = 2131820701;

    public static int push_opt_in_later = 2131820702;

    public static int push_setup_help = 2131820703;

    public static int save = 2131820704;

    public static int scan_provider_qr = 2131820705;

    public static int scan_qr_auto_fill = 2131820706;

    public static int send_dialog_amount_max = 2131820707;

    public static int send_dialog_amount_placeholder = 2131820708;

    public static int single_fallback = 2131820709;

    public static int testnet_upper = 2131820710;

    public static int transfer_batch_example = 2131820711;

    public static int transfer_batch_pending_prepared = 2131820712;

    public static int transfer_batch_pending_submitted = 2131820713;

    public static int transfer_batch_review_draft = 2131820714;

    public static int transfer_copy = 2131820715;

    public static int transfer_id = 2131820716;

    public static int transfer_insufficient = 2131820717;

    public static int transfer_ok = 2131820718;

    public static int transfer_sending = 2131820719;

    public static int tron_providers = 2131820720;

    public static int version_gate_check_again = 2131820721;

    public static int version_gate_later = 2131820722;

    public static int version_gate_update_now = 2131820723;

    public static int watch_add = 2131820724;

    public static int watch_add_explanation = 2131820725;

    public static int watch_address_label = 2131820726;

    public static int watch_address_mismatch = 2131820727;

    public static int watch_badge = 2131820728;

    public static int watch_create_soon = 2131820729;

    public static int watch_default_name = 2131820730;

    public static int watch_name_label = 2131820731;

    public static int watch_no_backup = 2131820732;

    public static int watch_only_blocked = 2131820733;

    public static int watch_only_explanation = 2131820734;

    public static int watch_only_notice = 2131820735;

    public static int watch_only_title = 2131820736;

    public static int watch_remove = 2131820737;

    public static int watch_scan = 2131820738;

    public static int watch_upgrade = 2131820739;

    public static int watch_upgrade_notice = 2131820740;

    public static int watch_upgrade_soon = 2131820741;

    public static int watch_upgrade_title = 2131820742;

    public static int welcome_watch = 2131820743;

    private string() {}
  }

  public static final class xml {
    public static int diagnostic_file_paths = 2132082689;

    private xml() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131231046;

    public static int ic_receipt_notification = 2131231054;

    public static int welcome_shield = 2131231132;

    private drawable() {}
  }
}
