package com.jaltefen.trxbest.wallet

enum class AnalyticsEvent(explicitWireName: String? = null) {
    APP_OPEN,
    APP_FOREGROUND,
    SCREEN_VIEW,
    WALLET_SWITCH,
    NETWORK_SWITCH,
    ONBOARDING_START,
    WALLET_CREATED,
    WALLET_IMPORTED,
    BACKUP_VERIFIED,
    PIN_SET,
    SEND_START,
    SEND_QUOTE_OK,
    SEND_QUOTE_FAIL,
    SEND_CONFIRM,
    SEND_SUCCESS,
    SEND_FAIL,
    ADDRESS_POISON_WARN,
    BATCH_PARSE_OK,
    BATCH_PARSE_FAIL,
    RENTAL_PAID,
    RENTAL_ARRIVED,
    RENTAL_TIMEOUT,
    PROVIDER_ADDED,
    PROVIDER_TOGGLED,
    RECEIVE_COPY,
    RECEIVE_SHARE,
    HISTORY_FILTER,
    PUSH_OPT_IN_SHOWN("push_optin_shown"),
    PUSH_OPT_IN_ACCEPT("push_optin_accept"),
    PUSH_OPT_IN_DISMISS("push_optin_dismiss"),
    PUSH_PERMISSION,
    PUSH_OPEN,
    SUPPORT_OPEN,
    REVIEW_PROMPT_SHOWN,
    UPGRADE_PROMPT;

    /**
     * Defaults to the lowercased constant, e.g. SEND_QUOTE_OK gives "send_quote_ok". Decode
     * matches on this, so renaming a constant makes stored records unreadable.
     */
    val wireName = explicitWireName ?: name.lowercase()
}
