/*
 * Holds one set of user-facing text as public String fields, one field per text key, grouped by
 * screen or feature. The class has no methods, so other code does all the filling and reading. No
 * field has an initializer, so any key that is never assigned stays null and readers must allow
 * for that. The field names match key strings used elsewhere, such as the
 * more_stations_all_stations_header key that MoreStationsPageManager passes to getLanguageString.
 */
package com.bratebex.listen.model;

/**
 * Every field is public and mutable with no accessors, so any holder of an instance can change a
 * string that all other readers of that instance then see.
 */
public class LanguageStrings {

    // general for apps without custom text
    public String cancel;

    // app misc
    public String audibles_sign_in_button;
    /**
     * audibles_retry_button and audibles_retry in the audibles/mylist group are two separate
     * fields, and each must be filled on its own.
     */
    public String audibles_retry_button;
    /**
     * more_stations_something_else_header and more_stations_all_stations_header share their names
     * with the keys MoreStationsPageManager requests for its two section titles.
     */
    public String more_stations_something_else_header;
    public String more_stations_header;
    public String more_stations_all_stations_header;
    /**
     * more_stations_retry_button is a separate field from more_stations_retry in the sharing
     * group, and the two are filled independently.
     */
    public String more_stations_retry_button;

    // car mode
    public String settings_car_mode;
    /**
     * access_car_mode_page sits with the car mode text rather than with the other access_ fields
     * in the accessibility group.
     */
    public String access_car_mode_page;

    // gdpr consent
    public String gdpr_consent_info;
    public String gdpr_consent_dismiss;

    // no internet
    public String no_internet_info;
    public String no_internet_exit_button;

    // no data
    public String no_data_info;
    public String no_data_exit_button;

    /**
     * These three fields have no group comment, and settings_playlist and settings_playlist_title
     * live apart from the large settings group further down.
     */
    public String settings_playlist;
    public String settings_playlist_title;
    /**
     * This subject is a separate field from feedback_email_message in the sharing area; nothing
     * here joins the two.
     */
    public String feedback_email_subject;

    // splash
    public String main_cast_intro_info;

    // first run
    public String first_run_title;
    /**
     * first_run_ok_got_it and the general ok_got_it are distinct fields, and this class does no
     * fallback from one to the other.
     */
    public String first_run_message;
    public String first_run_ok_got_it;
    public String ok_got_it;


    // season
    public String series;

    // app incentive text, eg 'on the app now'
    public String app_incentive_text;

    /**
     * location_permission and the two fields below have no group comment; age_gate_instructions
     * sits apart from the age_gate_ fields near the sharing text.
     */
    public String location_permission;

    /**
     * share_listen_again_show_no_handle and share_listen_again_show are separate fields; because
     * this class holds no logic, callers choose between them.
     */
    public String share_listen_again_show_no_handle;
    public String age_gate_instructions;

    // navigation bar
    public String main_navbar_home;
    /**
     * The navbar labels have separately set counterparts among the access_*_tab fields, such as
     * access_home_tab and access_later_tab.
     */
    public String main_navbar_shows;
    public String main_navbar_my_list;
    public String main_navbar_later;
    public String main_navbar_podcasts;
    public String main_navbar_settings;

    // home
    public String home_header;
    /**
     * home_continue_listening_view_all is independent of now_playing_view_all; there is no shared
     * fallback between them.
     */
    public String home_continue_listening_view_all;
    public String home_continue_listening_header;
    public String home_recommends_header;
    public String home_featured_aod_header;
    public String home_featured_stations_header;
    public String home_all_stations_button;
    public String home_playlist_button;
    public String home_more_stations_button;
    public String home_message_station_button;
    public String home_shows_button;

    // audibles/mylist
    public String later_added;
    /**
     * later_added and later_already_added sit in the audibles group, while the other later_ fields
     * are in the subscriptions group.
     */
    public String later_already_added;
    public String audibles_retry;
    public String my_list_undo_button;
    public String my_list_undo_info;
    public String my_list_continue_listening;
    public String audibles_load_more_button;
    /**
     * Empty-state text is split into info1 and info2 parts here and in the later and bookmarks
     * groups; combining or ordering the parts is up to the caller.
     */
    public String my_list_continue_empty_info1;
    public String my_list_continue_empty_info2;

    // subscriptions/later
    public String later_expires_in;
    public String later_expired;
    public String later_remove_selected;
    public String later_play_all;
    public String later_header;
    public String later_empty_info1;
    public String later_empty_info2;
    /**
     * The two dummy fields are separate from the empty info pair and are filled like any other
     * field.
     */
    public String later_empty_dummy1;
    public String later_empty_dummy2;

    // my list
    public String my_list_bookmarks;
    /**
     * The bookmarks empty text follows the same info1/info2 split as the continue-listening and
     * later groups.
     */
    public String my_list_bookmarks_empty_info1;
    public String my_list_bookmarks_empty_info2;

    // shows
    public String shows_header;
    public String shows_highlighted_header;

    //podcasts
    public String podcasts_all_podcasts_header;

    // 'by' part of show info, e.g. 'by <presenter>'
    public String by;

    // time left, e.g. '2 minutes left'
    public String time_left;
    /**
     * Singular and plural units are separate fields (time_hour/time_hours,
     * time_minute/time_minutes), so code building text such as '2 minutes left' from time_left
     * must pick the plural field itself.
     */
    public String time_hour;
    public String time_hours;
    public String time_minutes;
    public String time_minute;

    // podcasts
    public String episode_preview_expires_in;
    /**
     * The show notes label sits beside the expiry text in the podcasts group;
     * now_playing_podcast_show_more and show_less are separate fields.
     */
    public String episode_preview_show_notes;

    //now playing
    public String now_playing_tracklist_title;
    /**
     * The tracklist title and the tracklist empty text are independent, so either one can be null
     * while the other is set.
     */
    public String now_playing_tracklist_empty;
    public String now_playing_live;
    public String now_playing_podcast_episode;
    public String now_playing_podcast_season;
    public String now_playing_podcast_show_more;
    public String now_playing_podcast_show_less;
    public String now_playing_playlist;
    public String now_playing_view_all;
    public String now_playing_loading_related;

    // now playing feeds
    public String main_playbar_no_station;
    /**
     * The ok field has no group prefix despite its placement and is distinct from ok_got_it and
     * first_run_ok_got_it.
     */
    public String ok;

    // search
    public String enter_postcode;
    /**
     * The postcode prompt and its invalid message are separate fields; episode_search_error
     * differs from show_search_error in the errors group.
     */
    public String invalid_postcode;
    public String episode_search_error;

    // regions
    public String region_message;

    // errors
    public String network_error;
    /**
     * The error strings here are distinct from login_password_error and the no_internet_ fields.
     */
    public String stream_error;
    public String api_login_error;
    public String show_search_error;

    // all stations page
    public String tab_all_stations;
    /**
     * The tab labels correspond by name to the all stations page, whose accessibility text is
     * access_all_stations_page.
     */
    public String tab_near_you;
    public String tab_search;

    // settings
    public String settings_title;
    /**
     * Several settings entries overlap in name, for example settings_account_terms with
     * settings_legal_terms, and settings_autoplay_button with settings_audio_auto_play; each is
     * its own field with no link to the others.
     */
    public String settings_account_title;
    public String settings_login_button;
    public String settings_account_login;
    public String settings_account_logout;
    public String settings_account_terms;
    public String settings_account_privacy;
    public String settings_account_preferences;
    public String settings_account_privacy_preferences;
    public String settings_subscriptions_title;
    public String settings_logging_out;
    public String settings_brand_button;
    public String settings_thirdparty_button;
    public String settings_station_info_title;
    public String settings_audio_title;
    public String settings_autoplay_button;
    public String settings_hq_on_mobile_data_button;
    public String settings_sleep_timer;
    public String settings_email_title;
    public String settings_region_title;
    public String settings_region_info;
    public String settings_legal_title;
    public String settings_legal_terms;
    public String settings_legal_privacy;
    public String settings_legal_preferences;
    public String settings_spam_title;
    public String settings_device_options_title;
    public String settings_favourite_station_button;
    public String settings_startup_station_button;
    public String settings_audio_auto_play;
    public String settings_audio_hq_on_mobile;
    public String settings_last_played_station;
    public String settings_weekly_newsletter_title;
    public String settings_favourite_station_dialog_title;
    public String settings_settings_title;
    public String settings_group_button;
    /**
     * The three startup station choices and settings_startup_station_dialog_title are separate
     * fields; the list of choices itself is not defined in this class.
     */
    public String settings_startup_station_last_played;
    public String settings_startup_station_favourite;
    public String settings_startup_station_silent;
    public String settings_startup_station_dialog_title;
    public String settings_message;
    public String settings_general_feedback;
    public String settings_general_rate;
    public String settings_general_version;
    public String settings_version_title;
    public String settings_general_nielsen;
    public String settings_logout_button;
    public String settings_logout_dialog_title;
    public String settings_logout_dialog_message;
    public String settings_header;
    public String settings_save_button;
    public String settings_saving;
    public String settings_saved;

    // sign-in page
    public String login_title;
    /**
     * The login intro is split into info1 and info2, in the same pattern as the empty-state text.
     */
    public String login_info1;
    public String login_info2;
    public String login_skip_button;
    public String login_next_button;
    public String login_email_hint;
    /**
     * The empty-email and invalid-email warnings are distinct fields; login_password_warning and
     * login_password_error are likewise separate.
     */
    public String login_enter_email_empty_warning;
    public String login_enter_email_valid_warning;
    public String login_password_header;
    public String login_password_info;
    public String login_password_hint;
    public String login_password_sign_in_button;
    public String login_password_forgot_password_button;
    public String login_password_warning;
    public String login_password_error;

    // password dialog
    public String password_dialog_title_text;

    // register
    public String account_setup_header;
    public String account_setup_terms_header;
    public String account_setup_terms_info;
    /**
     * account_setup_terms_info_new sits beside account_setup_terms_info as a separate field, and
     * nothing here selects one over the other.
     */
    public String account_setup_terms_info_new;
    public String account_setup_terms_register_button;
    public String account_setup_terms_create_account_button;
    public String account_setup_terms_agree_button;
    public String account_setup_terms_warning;

    public String account_setup_name_info;
    public String account_setup_name_hint;
    public String account_setup_name_warning;

    public String account_setup_create_password_info;
    /**
     * There are five strength labels, from none to best; the scale and its thresholds are not part
     * of this class.
     */
    public String account_setup_password_strength_none;
    public String account_setup_password_strength_poor;
    public String account_setup_password_strength_ok;
    public String account_setup_password_strength_good;
    public String account_setup_password_strength_best;
    public String account_setup_password_warning;

    public String account_setup_age_info;
    public String account_setup_age_hint;
    /**
     * The three age warnings are numbered, not named by case, so they are told apart only by field
     * name.
     */
    public String account_setup_age_warning1;
    public String account_setup_age_warning2;
    public String account_setup_age_warning3;

    public String account_setup_gender_info;
    public String account_setup_gender_female;
    public String account_setup_gender_male;
    public String account_setup_gender_nonbinary;
    /**
     * The custom gender option and its specify prompt are separate from the three fixed options
     * and from the special characters warning.
     */
    public String account_setup_gender_custom;
    public String account_setup_gender_custom_specify;
    public String account_setup_gender_warning;
    public String account_setup_gender_why_ask_button;
    public String account_setup_gender_why_ask_info;
    public String account_setup_gender_special_characters_warning;

    // reset password
    public String reset_password_header;
    public String reset_password_info;
    public String reset_password_hint;
    public String reset_password_button;

    // change password success
    public String success_reset_password_info;

    // account creation complete
    public String success_account_created_info;
    public String success_start_listening_button;


    // accessibility
    public String access_home_tab;
    /**
     * These tab descriptions match the main_navbar_ labels by name, and access_later_tab and
     * access_podcasts_tab appear further down the list.
     */
    public String access_shows_tab;
    public String access_my_list_tab;
    public String access_settings_tab;
    public String access_misc_close_button;
    public String access_misc_back_button;
    public String access_home_page;
    public String access_home_more_stations_button;
    public String access_home_promo_button;
    public String access_home_station_button;
    public String access_home_station_with_track_button;
    public String access_all_stations_page;
    public String access_shows_page;
    public String access_shows_show_button;
    public String access_show_page;
    public String access_web_page;
    public String access_no_internet_page;
    public String access_later_tab;
    public String access_later_page;
    public String access_audibles_pause_button;
    public String access_audibles_play_button;
    public String access_later_audible_button;
    public String access_later_remove_all_button;
    public String access_later_play_all_button;
    public String access_no_internet;
    public String access_later_audible_delete_button;
    public String access_later_audible_drag_control;

    public String access_later_empty_panel;
    /**
     * Selected and unselected checkbox descriptions are separate fields, one for each checkbox
     * state.
     */
    public String access_later_audible_delete_checkbox_selected;
    public String access_later_audible_delete_checkbox_unselected;
    public String access_instream_page;
    public String access_now_playing_audible_button;
    public String access_now_playing_page;
    /**
     * The forward descriptions come as two fields, one for each skip size in their names, plus a
     * single rewind field.
     */
    public String access_now_playing_forward_30s_button;
    public String access_now_playing_forward_5m_button;
    public String access_now_playing_rewind_button;
    public String access_now_playing_pause_button;
    public String access_now_playing_play_button;
    public String access_now_playing_stop_button;
    public String access_now_playing_restart_button;
    public String access_now_playing_sleep_button;
    public String access_now_playing_share_button;
    public String access_now_playing_show_more_button;
    public String access_now_playing_show_less_button;
    public String access_now_playing_dismiss_button;
    public String access_now_playing_previous_station_button;
    public String access_now_playing_next_station_button;
    public String access_audibles_audible_button;
    public String access_podcasts_tab;
    public String access_episode_preview_add_to_later_button;
    public String access_episode_preview_remove_from_to_later_button;
    public String access_episode_preview_share_button;
    /**
     * The three access_suffix_ fields hold fragments named page, tab and button, apart from the
     * full descriptions; this class does not join them to any other field.
     */
    public String access_suffix_page;
    public String access_suffix_tab;
    public String access_suffix_button;
    public String access_region_page;
    public String access_settings_page;
    public String access_playbar_button;
    public String access_login_page;
    public String access_login_email_edit;
    public String access_login_next_button;
    public String access_login_password_edit;
    public String access_login_password_sign_in_button;
    public String access_login_password_forgot_password_button;
    public String access_login_password_page;
    public String access_reset_password_page;
    public String access_reset_password_email_edit;
    public String access_reset_password_reset_password_button;
    public String access_account_setup_age_edit;
    public String access_account_setup_name_edit;
    public String access_account_setup_password_edit;
    public String access_account_setup_next_button;
    public String access_account_setup_page;
    public String access_account_setup_success_page;
    public String access_account_setup_terms_page;
    public String access_sleep_page;
    public String access_no_data_page;
    public String access_age_gate_page;

    // instream
    public String instream_close_message;

    // audibles
    public String grant_access;

    // sharing
    public String share_station;

    public String feedback_email_message;
    public String share_subject;

    /**
     * The browser menu labels and the share dialog title are separate from the share_ message
     * fields below.
     */
    public String browser_link_copied;
    public String share_dialog_title;
    public String browser_menu_share_via;
    public String browser_menu_copy_link;
    public String browser_menu_open_in_browser;
    /**
     * The age gate fields cover day, month and year separately, plus enter, go back and under 18,
     * apart from age_gate_instructions.
     */
    public String age_gate_day;
    public String age_gate_month;
    public String age_gate_year;
    public String age_gate_enter;
    public String age_gate_go_back;
    public String age_gate_under_18;
    /**
     * Each share variant is its own field, for example share_station, share_station_track and
     * share_station_track_episode, so callers choose the one that fits the content.
     */
    public String share_station_track;
    public String share_station_episode;
    public String share_station_no_show;
    public String share_station_email_subject;
    public String no_email_app_text;
    public String share_station_track_episode;
    public String share_email_subject;
    public String share_box_set_episode;
    /**
     * more_stations_retry is independent of more_stations_retry_button in the app misc group.
     */
    public String more_stations_retry;
    public String share_listen_again_show;
    public String share_podcast_episode;
    public String studio_email_subject;

    // sleep dialog
    public String dialog_snooze_title;
    /**
     * The snooze dialog strings are separate from the sleep_ labels that follow, even though both
     * sit under the sleep dialog comment.
     */
    public String dialog_snooze_message;
    public String dialog_snooze_continue_button;
    public String dialog_snooze_stop_button;
    public String dialog_snooze_snooze_button;
    public String sleep_header;
    public String sleep_edit_button;
    public String sleep_cancel_button;
    public String sleep_set_button;
    /**
     * The talkback button labels are separate from the access_now_playing_ play, pause and stop
     * descriptions.
     */
    public String talkback_pause_button;
    public String talkback_play_button;
    public String talkback_stop_button;
    public String talkback_buffering_button;

}
