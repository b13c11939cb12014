/*
 * Holds the shared vocabulary of a tag-delimited text message format: paired opening and closing
 * tag strings for notifications, remote input, handshakes, files, SMS, status, contacts and phone
 * control, plus flag values, special key codes, broadcast action names and small enums that map
 * names to numeric or string codes. Every member is static and final, so other classes read the
 * values directly and hold no state here. The tags are plain strings with no escaping of their
 * own, so each message kind must pair its START and END values exactly when building and splitting
 * messages.
 */
package net.telrovex.utils;

/**
 * Declared final so it cannot be subclassed. Every String and primitive field below has a literal
 * initializer, which makes it a compile-time constant that Java inlines into each class that reads
 * it, so changing a value only takes effect once every reading class is recompiled.
 */
public final class Constants {

    /**
     * Opening tags for a notification message; each has a closing counterpart with the same suffix
     * below, and NOTIFICATION_END is grouped here with the openings rather than with the other
     * closings.
     */
    public static final String NOTIFICATION_START = "<notification>";
    public static final String NOTIFICATION_TICKER_START = "<ticker>";
    public static final String NOTIFICATION_TITLE_START = "<title>";
    /**
     * Holds the same literal as TOAST_TEXT_START and TEXT_START, so a plain text search for any
     * one of them also finds the others; only the enclosing element tells them apart.
     */
    public static final String NOTIFICATION_TEXT_START = "<text>";
    public static final String NOTIFICATION_ID_START = "<notificationId>";
    public static final String NOTIFICATION_REPLY_START = "<notificationReply>";
    /**
     * These two elements are compared against the "0" and "1" strings declared as IS_SMS,
     * IS_NOT_SMS and IS_NOT_DIALER, not against booleans.
     */
    public static final String NOTIFICATION_IS_DIALER_START = "<isDialer>";
    public static final String NOTIFICATION_IS_SMS_START = "<isSMS>";
    public static final String NOTIFICATION_CALLER_NAME_START = "<callerName>";
    public static final String NOTIFICATION_CALLER_NUMBER_START = "<callerNumber>";
    public static final String NOTIFICATION_DISMISS_START = "<notificationDismiss>";
    public static final String NOTIFICATION_REMOVED_START = "<notificationRemoved>";
    public static final String NOTIFICATION_MY_ID_START = "<notificationMyId>";
    public static final String NOTIFICATION_HAVE_REPLY_START = "<notificationHaveReply>";
    /**
     * The plural and singular action tags differ only by the letter before the closing bracket, so
     * searching for "<notificationAction>" never matches inside "<notificationActions>"; the
     * trailing ">" is what keeps them apart.
     */
    public static final String NOTIFICATION_ACTIONS_START = "<notificationActions>";
    public static final String NOTIFICATION_ACTION_START = "<notificationAction>";
    public static final String NOTIFICATION_ACTION_TEXT_START = "<actionText>";
    public static final String NOTIFICATION_END = "</notification>";

    public static final String NOTIFICATION_TICKER_END = "</ticker>";
    public static final String NOTIFICATION_TITLE_END = "</title>";
    public static final String NOTIFICATION_TEXT_END = "</text>";
    public static final String NOTIFICATION_ID_END = "</notificationId>";
    public static final String NOTIFICATION_REPLY_END = "</notificationReply>";
    public static final String NOTIFICATION_IS_DIALER_END = "</isDialer>";
    public static final String NOTIFICATION_IS_SMS_END = "</isSMS>";
    public static final String NOTIFICATION_CALLER_NAME_END = "</callerName>";
    public static final String NOTIFICATION_CALLER_NUMBER_END = "</callerNumber>";
    public static final String NOTIFICATION_DISMISS_END = "</notificationDismiss>";
    public static final String NOTIFICATION_REMOVED_END = "</notificationRemoved>";
    public static final String NOTIFICATION_MY_ID_END = "</notificationMyId>";
    public static final String NOTIFICATION_HAVE_REPLY_END = "</notificationHaveReply>";
    public static final String NOTIFICATION_ACTIONS_END = "</notificationActions>";
    public static final String NOTIFICATION_ACTION_END = "</notificationAction>";
    public static final String NOTIFICATION_ACTION_TEXT_END = "</actionText>";

    /**
     * Reply availability travels as the one-character strings "1" and "0", so checks must use
     * String.equals rather than parsing a boolean.
     */
    public static final String NOTIFICATION_HAVE_REPLY = "1";
    public static final String NOTIFICATION_DONT_HAVE_REPLY = "0";

    /**
     * Remote input uses very short tag names, so each event carries little markup: one event is
     * wrapped in rIE, with t, s, c, x and y as its inner fields.
     */
    public static final String REMOTE_INPUT_START = "<remoteInput>";
    public static final String REMOTE_INPUT_END = "</remoteInput>";
    public static final String REMOTE_INPUT_EVENT_START = "<rIE>";
    public static final String REMOTE_INPUT_EVENT_TEXT_START = "<t>";
    public static final String REMOTE_INPUT_EVENT_IS_SPECIAL_START = "<s>";
    public static final String REMOTE_INPUT_EVENT_IS_COMMIT_START = "<c>";
    /**
     * Mouse coordinates travel as text between the x and y tags, so the reader must parse them
     * back into numbers.
     */
    public static final String REMOTE_INPUT_EVENT_MOUSE_X_START = "<x>";
    public static final String REMOTE_INPUT_EVENT_MOUSE_Y_START = "<y>";
    public static final String REMOTE_INPUT_EVENT_END = "</rIE>";
    public static final String REMOTE_INPUT_EVENT_TEXT_END = "</t>";
    public static final String REMOTE_INPUT_EVENT_IS_SPECIAL_END = "</s>";
    public static final String REMOTE_INPUT_EVENT_IS_COMMIT_END = "</c>";
    public static final String REMOTE_INPUT_EVENT_MOUSE_X_END = "</x>";
    public static final String REMOTE_INPUT_EVENT_MOUSE_Y_END = "</y>";

    /**
     * Handshake messages come in two stages, each with its own tag pair; the key and IV tags that
     * follow are separate elements nested in or sent alongside them.
     */
    public static final String HANDSHAKE_1_START = "<handshake1>";
    public static final String HANDSHAKE_1_END = "</handshake1>";
    public static final String HANDSHAKE_2_START = "<handshake2>";
    public static final String HANDSHAKE_2_END = "</handshake2>";
    public static final String MY_PUBLIC_KEY_START = "<myPublicKey>";
    public static final String MY_PUBLIC_KEY_END = "</myPublicKey>";
    public static final String SECRET_KEY_START = "<secretKey>";
    public static final String SECRET_KEY_END = "</secretKey>";
    public static final String SECRET_KEY_IV_START = "<secretKeyIV>";
    public static final String SECRET_KEY_IV_END = "</secretKeyIV>";
    public static final String AUTHORIZED_START = "<authorized>";
    public static final String AUTHORIZED_END = "</authorized>";
    public static final String SEND_ME_MSG_START = "<sendMeMessages>";
    public static final String SEND_ME_MSG_END = "</sendMeMessages>";
    /**
     * The literal "<id>" is also used by SMS_ID_START and CONTACT_ID_START, and "</id>" by their
     * END partners, so a search for an id element has to be limited to the enclosing message to
     * avoid matching another section's id.
     */
    public static final String ID_START = "<id>";
    public static final String ID_END = "</id>";
    public static final String DATA_SIZE_START = "<dataSize>";
    public static final String DATA_SIZE_END = "</dataSize>";
    /**
     * Container and ping tags; PING_START, PING_STEALTH_START and PING_REPLY_START are distinct
     * strings, and "<ping>" is not a prefix match of "<pingStealth>" or "<pingReply>" because of
     * the closing bracket.
     */
    public static final String CONTAINER_START = "<container>";
    public static final String CONTAINER_END = "</container>";
    public static final String PING_START = "<ping>";
    public static final String PING_END = "</ping>";
    public static final String PING_STEALTH_START = "<pingStealth>";
    public static final String PING_STEALTH_END = "</pingStealth>";
    public static final String PING_REPLY_START = "<pingReply>";
    public static final String PING_REPLY_END = "</pingReply>";
    public static final String PUBLIC_KEY_START = "<publicKey>";
    public static final String PUBLIC_KEY_END = "</publicKey>";

    public static final String MESSAGE_START = "<message>";
    public static final String MESSAGE_END = "</message>";
    public static final String MESSAGE_REPLY_START = "<messageReply>";
    public static final String MESSAGE_REPLY_END = "</messageReply>";
    public static final String POKE_START = "<poke>";
    public static final String POKE_END = "</poke>";

    public static final String FILE_START = "< file>";
    public static final String FILE_END = "< /file>";
    /**
     * File metadata tags; as with notification actions, the plural and singular pairs (parts and
     * part, elements and element) stay distinct because each literal ends at ">".
     */
    public static final String FILE_ID_START = "<fileId>";
    public static final String FILE_ID_END = "</fileId>";
    public static final String FILE_NAME_START = "<fileName>";
    public static final String FILE_NAME_END = "</fileName>";
    public static final String FILE_SIZE_START = "<size>";
    public static final String FILE_SIZE_END = "</size>";
    public static final String FILE_TOTAL_SIZE_START = "<totalSize>";
    public static final String FILE_TOTAL_SIZE_END = "</totalSize>";
    public static final String FILE_PATH_START = "<path>";
    public static final String FILE_PATH_END = "</path>";
    public static final String FILE_PARTS_START = "<parts>";
    public static final String FILE_PARTS_END = "</parts>";
    public static final String FILE_PART_START = "<part>";
    public static final String FILE_PART_END = "</part>";
    public static final String FILE_ELEMENTS_START = "<elements>";
    public static final String FILE_ELEMENTS_END = "</elements>";
    public static final String FILE_ELEMENT_START = "<element>";
    public static final String FILE_ELEMENT_END = "</element>";
    /**
     * One tag pair for each step of a file transfer exchange: sending, accepting, receiving,
     * rejecting and canceling.
     */
    public static final String FILE_SEND_START = "<fileSend>";
    public static final String FILE_SEND_END = "</fileSend>";
    public static final String FILE_ACCEPTED_START = "<fileAccepted>";
    public static final String FILE_ACCEPTED_END = "</fileAccepted>";
    public static final String FILE_RECEIVED_START = "<fileReceived>";
    public static final String FILE_RECEIVED_END = "</fileReceived>";
    public static final String FILE_REJECTED_START = "<fileRejected>";
    public static final String FILE_REJECTED_END = "</fileRejected>";
    public static final String FILE_CANCELED_START = "<fileCanceled>";
    public static final String FILE_CANCELED_END = "</fileCanceled>";

    /**
     * All SMS opening tags are listed first, and their closing tags follow from SMS_ID_END on,
     * with SMS_END placed among the closings; when adding a field, declare both halves.
     */
    public static final String SMS_START = "<sms>";
    /**
     * Same literal as ID_START and CONTACT_ID_START; see the note there.
     */
    public static final String SMS_ID_START = "<id>";
    public static final String SMS_ID_LIST_START = "<idList>";
    public static final String SMS_TYPE_START = "<type>";
    public static final String SMS_READ_START = "<read>";
    public static final String SMS_SEEN_START = "<seen>";
    public static final String SMS_DATE_START = "<date>";
    public static final String SMS_ADDRESS_START = "<address>";
    /**
     * MMS-specific address and contact name fields use their own tags, separate from the plain SMS
     * address and contact name, so both can appear in one item without clashing.
     */
    public static final String SMS_ADDRESS_MMS_START = "<addressMMS>";
    public static final String SMS_CONTACT_NAME_START = "<contactName>";
    public static final String SMS_CONTACT_NAME_MMS_START = "<contactNameMMS>";
    public static final String SMS_SUBJECT_START = "<subject>";
    public static final String SMS_BODY_START = "<body>";
    public static final String SMS_ATTACHMENT_START = "<smsAttachment>";
    public static final String SMS_ATTACHMENT_TYPE_START = "<attachmentType>";
    public static final String SMS_ATTACHMENT_PART_ID_START = "<attachmentPartId>";
    public static final String SMS_ATTACHMENT_REQUEST_START = "<smsAttachmentRequest>";
    public static final String SMS_SIM_ID_START = "<simId>";
    public static final String SMS_LATEST_ONLY_START = "<latest>";
    public static final String SMS_ADDRESS_4_GROUP_START = "<address4Group>";
    public static final String SMS_IS_MMS_START = "<isMMS>";
    /**
     * "<item>" is generic and has no SMS-specific wording, so it can only be found reliably inside
     * an SMS message body.
     */
    public static final String SMS_ITEM_START = "<item>";
    public static final String SMS_SEND_START = "<smsSend>";
    public static final String SMS_REQUEST_ALL_START = "<smsRequestAll>";
    public static final String SMS_DELETE_START = "<smsDelete>";
    public static final String SMS_DELETE_ALL_START = "<smsDeleteAll>";
    public static final String SMS_ID_END = "</id>";
    public static final String SMS_ID_LIST_END = "</idList>";
    public static final String SMS_TYPE_END = "</type>";
    public static final String SMS_READ_END = "</read>";
    public static final String SMS_SEEN_END = "</seen>";
    public static final String SMS_DATE_END = "</date>";
    public static final String SMS_ADDRESS_END = "</address>";
    public static final String SMS_ADDRESS_MMS_END = "</addressMMS>";
    public static final String SMS_CONTACT_NAME_END = "</contactName>";
    public static final String SMS_CONTACT_NAME_MMS_END = "</contactNameMMS>";
    public static final String SMS_SUBJECT_END = "</subject>";
    public static final String SMS_BODY_END = "</body>";
    public static final String SMS_ATTACHMENT_END = "</smsAttachment>";
    public static final String SMS_ATTACHMENT_TYPE_END = "</attachmentType>";
    public static final String SMS_ATTACHMENT_PART_ID_END = "</attachmentPartId>";
    public static final String SMS_ATTACHMENT_REQUEST_END = "</smsAttachmentRequest>";
    public static final String SMS_SIM_ID_END = "</simId>";
    public static final String SMS_LATEST_ONLY_END = "</latest>";
    public static final String SMS_ADDRESS_4_GROUP_END = "</address4Group>";
    public static final String SMS_IS_MMS_END = "</isMMS>";
    public static final String SMS_ITEM_END = "</item>";
    public static final String SMS_END = "</sms>";
    public static final String SMS_SEND_END = "</smsSend>";
    public static final String SMS_REQUEST_ALL_END = "</smsRequestAll>";
    public static final String SMS_DELETE_END = "</smsDelete>";
    public static final String SMS_DELETE_ALL_END = "</smsDeleteAll>";

    /**
     * Time and toast tags; TOAST_TEXT_START and TOAST_TEXT_END repeat the literals of
     * NOTIFICATION_TEXT and TEXT, so one search finds all three.
     */
    public static final String TIME_START = "<time>";
    public static final String TIME_END = "</time>";
    public static final String TOAST_START = "<toast>";
    public static final String TOAST_END = "</toast>";
    public static final String TOAST_TEXT_START = "<text>";
    public static final String TOAST_TEXT_END = "</text>";
    public static final String MY_PHONE_DIALER_PACKAGE = "phone.dialer";
    public static final String MY_SMS_PACKAGE = "phone.sms";
    /**
     * Application metadata tags for package name, version, display name and icon, plus a request
     * tag that asks for an icon.
     */
    public static final String APP_PACKAGE_START = "<packageName>";
    public static final String APP_PACKAGE_END = "</packageName>";
    public static final String APP_VERSION_START = "<appVersion>";
    public static final String APP_VERSION_END = "</appVersion>";
    public static final String APP_NAME_START = "<appName>";
    public static final String APP_NAME_END = "</appName>";
    public static final String APP_ICON_START = "<appIcon>";
    public static final String APP_ICON_END = "</appIcon>";
    public static final String APP_ICON_REQUEST_START = "<appIconRequest>";
    public static final String APP_ICON_REQUEST_END = "</appIconRequest>";
    public static final String ICON_DATA_START = "<iconDataStart>";
    public static final String ICON_DATA_END = "</iconDataEnd>";
    /**
     * Device status tags; battery level and temperature each have a companion decimal element, and
     * disks are described by four parallel elements for name, fill, free size and total size.
     */
    public static final String STATUS_START = "<status>";
    public static final String STATUS_END = "</status>";
    public static final String STATUS_REQUEST_START = "<statusRequest>";
    public static final String STATUS_REQUEST_END = "</statusRequest>";
    public static final String STATUS_BATTERY_LEVEL_START = "<batteryLevel>";
    public static final String STATUS_BATTERY_LEVEL_END = "</batteryLevel>";
    public static final String STATUS_BATTERY_LEVEL_DECIMAL_START = "<batteryLevelDecimal>";
    public static final String STATUS_BATTERY_LEVEL_DECIMAL_END = "</batteryLevelDecimal>";
    public static final String STATUS_BATTERY_CHARGING_START = "<batteryCharging>";
    public static final String STATUS_BATTERY_CHARGING_END = "</batteryCharging>";
    public static final String STATUS_TEMPERATURE_START = "<temperature>";
    public static final String STATUS_TEMPERATURE_END = "</temperature>";
    public static final String STATUS_TEMPERATURE_DECIMAL_START = "<temperatureDecimal>";
    public static final String STATUS_TEMPERATURE_DECIMAL_END = "</temperatureDecimal>";
    public static final String STATUS_DISKS_NAME_START = "<disksName>";
    public static final String STATUS_DISKS_NAME_END = "</disksName>";
    public static final String STATUS_DISKS_FILL_START = "<disksFill>";
    public static final String STATUS_DISKS_FILL_END = "</disksFill>";
    public static final String STATUS_DISKS_FREE_SIZE_START = "<disksFreeSize>";
    public static final String STATUS_DISKS_FREE_SIZE_END = "</disksFreeSize>";
    public static final String STATUS_DISKS_TOTAL_SIZE_START = "<disksTotalSize>";
    public static final String STATUS_DISKS_TOTAL_SIZE_END = "</disksTotalSize>";
    public static final String EMPTY_DEVICE_NAME_KEY = "empty";
    public static final String EMPTY_DEVICE_ID = "";
    /**
     * Shares the "message_device_list_" prefix with the keys held by Devices4Msg, and pairs with
     * PROMPT_DEVICE_ID "0".
     */
    public static final String PROMPT_DEVICE_NAME_KEY = "message_device_list_prompt";
    public static final String PROMPT_DEVICE_ID = "0";
    public static final String NOTIFICATION_KEY_TEXT_REPLY = "key_text_reply";
    /**
     * Remote control and phone call control tags; enabling and disabling each use their own tag
     * pair rather than a value inside one element.
     */
    public static final String REMOTE_CONTROL_START = "<remoteControl>";
    public static final String REMOTE_CONTROL_END = "</remoteControl>";
    public static final String REMOTE_CONTROL_TYPE_START = "<remoteControlType>";
    public static final String REMOTE_CONTROL_TYPE_END = "</remoteControlType>";
    public static final String REMOTE_CONTROL_ENABLED_START = "<remoteControlEnabled>";
    public static final String REMOTE_CONTROL_ENABLED_END = "</remoteControlEnabled>";
    public static final String REMOTE_CONTROL_DISABLED_START = "<remoteControlDisabled>";
    public static final String REMOTE_CONTROL_DISABLED_END = "</remoteControlDisabled>";
    public static final String PHONE_ENABLED_START = "<phoneEnabled>";
    public static final String PHONE_ENABLED_END = "</phoneEnabled>";
    public static final String PHONE_DISABLED_START = "<phoneDisabled>";
    public static final String PHONE_DISABLED_END = "</phoneDisabled>";
    public static final String PHONE_CALL_START = "<phoneCall>";
    public static final String PHONE_CALL_END = "</phoneCall>";
    public static final String PHONE_ANSWER_START = "<phoneAnswer>";
    public static final String PHONE_ANSWER_END = "</phoneAnswer>";
    public static final String PHONE_ANSWER_HANDSFREE_START = "<phoneAnswerHandsFree>";
    public static final String PHONE_ANSWER_HANDSFREE_END = "</phoneAnswerHandsFree>";
    public static final String PHONE_HANGUP_START = "<phoneHangUp>";
    public static final String PHONE_HANGUP_END = "</phoneHangUp>";
    public static final String PHONE_RING_MUTE_START = "<phoneRingMute>";
    public static final String PHONE_RING_MUTE_END = "</phoneRingMute>";
    public static final String PHONE_VOLUME_DOWN_START = "<phoneVolumeDown>";
    public static final String PHONE_VOLUME_DOWN_END = "</phoneVolumeDown>";
    public static final String PHONE_VOLUME_UP_START = "<phoneVolumeUp>";
    public static final String PHONE_VOLUME_UP_END = "</phoneVolumeUp>";
    public static final String PHONE_MIC_OFF_START = "<phoneMicOff>";
    public static final String PHONE_MIC_OFF_END = "</phoneMicOff>";
    public static final String PHONE_MIC_ON_START = "<phoneMicOn>";
    public static final String PHONE_MIC_ON_END = "</phoneMicOn>";
    /**
     * Contact address parts (street, city, country), placed apart from the other contact tags
     * further down.
     */
    public static final String CONTACT_STREET_START = "<street>";
    public static final String CONTACT_STREET_END = "</street>";
    public static final String CONTACT_CITY_START = "<city>";
    public static final String CONTACT_CITY_END = "</city>";
    public static final String CONTACT_COUNTRY_START = "<country>";
    public static final String CONTACT_COUNTRY_END = "</country>";
    public static final String DEVICE_HAS_SMS_PERM_START = "<deviceHasSmsPerm>";
    public static final String DEVICE_HAS_SMS_PERM_END = "</deviceHasSmsPerm>";
    /**
     * Plain key strings with no markup, unlike the tags around them.
     */
    public static final String DEVICES_KEY = "devices";
    public static final String FILES_KEY = "files";
    public static final String CLIPBOARD_START = "<clipboard>";
    public static final String CLIPBOARD_END = "</clipboard>";
    /**
     * These action strings have no "my_broadcast_" prefix, unlike the MY_BROADCAST_ group below.
     */
    public static final String KEEP_ALIVE_CLOSE_ACTION = "keep_alive_close";
    public static final String KEEP_ALIVE_FOREGROUND_CLOSE_ACTION = "keep_alive_foreground_close";
    public static final String OPEN_IN_BROWSER_START = "<openInBrowser>";
    public static final String OPEN_IN_BROWSER_END = "</openInBrowser>";
    public static final String OPEN_IN_BROWSER_EXT = "&?&open=1";
    /**
     * A third constant with the literal "<text>", besides the notification and toast ones.
     */
    public static final String TEXT_START = "<text>";
    public static final String TEXT_END = "</text>";
    /**
     * The value starts and ends with a slash, so putting it straight between a directory and a
     * file name yields both separators, for example "cache" + MMS_TEMP_DIR + "a.jpg" gives
     * "cache/_mms-temp/a.jpg".
     */
    public static final String MMS_TEMP_DIR = "/_mms-temp/";
    /**
     * An int selector for the temperature unit: 0 means Celsius and 1 means Fahrenheit.
     */
    public static final int TEMPERATURE_CELSIUS = 0;
    public static final int TEMPERATURE_FAHRENHEIT = 1;
    /**
     * Special input codes are negative numbers held as strings, so they are compared with
     * String.equals and cannot collide with ordinary typed text that contains no leading minus and
     * digits. Mouse actions use -1 to -7, and the press and release codes come after the editing
     * keys at -13 and -14.
     */
    public static final String MOUSE = "-1";
    public static final String MOUSE_LEFT_CLICK = "-2";
    public static final String MOUSE_RIGHT_CLICK = "-3";
    public static final String MOUSE_WHELL_UP = "-4";
    public static final String MOUSE_WHELL_DOWN = "-5";
    public static final String MOUSE_WHELL_LEFT = "-6";
    public static final String MOUSE_WHELL_RIGHT = "-7";
    public static final String MOUSE_LEFT_CLICK_DOWN = "-14";
    public static final String MOUSE_LEFT_CLICK_UP = "-13";
    /**
     * Editing keys use -10 to -12, placed between the mouse codes and the mouse press and release
     * codes.
     */
    public static final String KEY_ENTER = "-10";
    public static final String KEY_BACKSPACE = "-11";
    public static final String KEY_NEW_LINE = "-12";
    /**
     * Digit keys follow the rule code = -(30 + digit); for example KEY_7 is -(30 + 7), which is
     * "-37".
     */
    public static final String KEY_0 = "-30";
    public static final String KEY_1 = "-31";
    public static final String KEY_2 = "-32";
    public static final String KEY_3 = "-33";
    public static final String KEY_4 = "-34";
    public static final String KEY_5 = "-35";
    public static final String KEY_6 = "-36";
    public static final String KEY_7 = "-37";
    public static final String KEY_8 = "-38";
    public static final String KEY_9 = "-39";
    /**
     * Navigation and media keys run without gaps from -40 (CHANNEL_UP) to -57 (INFO).
     */
    public static final String CHANNEL_UP = "-40";
    public static final String CHANNEL_DOWN = "-41";
    public static final String PREVIOUS_PAGE = "-42";
    public static final String ESCAPE = "-43";
    public static final String UP = "-44";
    public static final String DOWN = "-45";
    public static final String LEFT = "-46";
    public static final String RIGHT = "-47";
    public static final String OK = "-48";
    public static final String FAST_FORWARD = "-49";
    public static final String REWIND = "-50";
    public static final String NEXT_TRACK = "-51";
    public static final String PREVIOUS_TRACK = "-52";
    public static final String PLAY_PAUSE = "-53";
    public static final String PLAY = "-54";
    public static final String PAUSE = "-55";
    public static final String STOP = "-56";
    public static final String INFO = "-57";
    /**
     * Power, lock and volume codes run from -20 to -27, and none of them overlaps another code
     * group in this class.
     */
    public static final String POWER_STANDBY = "-20";
    public static final String POWER_OFF = "-21";
    public static final String POWER_HIBERNATE = "-22";
    public static final String POWER_RESTART = "-23";
    public static final String LOCK = "-24";
    public static final String VOLUME_UP = "-25";
    public static final String VOLUME_DOWN = "-26";
    public static final String VOLUME_MUTE = "-27";
    /**
     * A three-state license status held as strings, so "not checked" can be told apart from a
     * failed check.
     */
    public static final String LICENSED_YES = "licensed";
    public static final String LICENSED_NO = "not licensed";
    public static final String LICENSED_NOT_CHECKED = "not checked";
    public static final String LICENSE_DIALOG_TITLE = "UNLICENSED APPLICATION";
    public static final String LICENSE_DIALOG_TEXT = "TelroVex is not licensed, please buy it from the play store.";
    /**
     * Flag strings for the isSMS and isDialer elements; "0" and "1" are compared as text.
     */
    public static final String IS_NOT_SMS = "0";
    public static final String IS_SMS = "1";
    public static final String IS_NOT_DIALER = "0";
    /**
     * Call state values written as readable words rather than codes.
     */
    public static final String DIALER_STATUS_INCOMING = "incoming";
    public static final String DIALER_STATUS_ANSWERED = "answered";
    /**
     * Broadcast action names; every value is distinct, since receivers match them by string
     * equality.
     */
    public static final String MY_BROADCAST_NOTIFICATION_REPLY_TEXT = "my_broadcast_notification_reply_text";
    public static final String MY_BROADCAST_NOTIFICATION_REPLY_REMOTE = "my_broadcast_notification_reply_remote";
    public static final String MY_BROADCAST_NOTIFICATION_ACTION_REMOTE = "my_broadcast_notification_action_remote";
    public static final String MY_BROADCAST_SEND_FILES_ACTION = "my_broadcast_send_files";
    public static final String MY_BROADCAST_SEND_FILE_CANCEL_ACTION = "my_broadcast_send_file_cancel";
    public static final String MY_BROADCAST_RECEIVE_FILE_ACCEPT_ACTION = "my_broadcast_receive_file_accept";
    public static final String MY_BROADCAST_RECEIVE_FILE_REJECT_ACTION = "my_broadcast_receive_file_reject";
    public static final String MY_BROADCAST_RECEIVE_FILE_CANCEL_ACTION = "my_broadcast_receive_file_cancel";
    public static final String MY_BROADCAST_FILE_OPEN_ACTION = "my_broadcast_file_open";
    public static final String MY_BROADCAST_FILE_SHARE_ACTION = "my_broadcast_file_share";
    public static final String MY_BROADCAST_FILE_CLOSE_ACTION = "my_broadcast_file_close";
    public static final String MY_BROADCAST_FILE_RETRY_ACTION = "my_broadcast_file_retry";
    public static final String MY_BROADCAST_KEEP_ALIVE_START_ACTION = "my_broadcast_keep_alive_start";
    public static final String MY_BROADCAST_KEEP_ALIVE_STOP_ACTION = "my_broadcast_keep_alive_stop";
    public static final String MY_BROADCAST_NOTIFICATION_DISMISS_ACTION = "my_broadcast_notification_dismiss";
    public static final String MY_BROADCAST_AUTO_START_ACTION = "my_broadcast_notification_auto_start";
    public static final String MY_BROADCAST_CLIPBOARD_ACCEPT_ACTION = "my_broadcast_clipboard_accept";
    public static final String MY_BROADCAST_CLIPBOARD_REJECT_ACTION = "my_broadcast_clipboard_reject";
    public static final String MY_BROADCAST_FOLDER_OPEN_ACTION = "my_broadcast_folder_open";
    public static final String MY_BROADCAST_NOTIFICATION_COPY_ACTION = "my_broadcast_notification_copy";
    public static final String MY_BROADCAST_NOTIFICATION_SHARE_ACTION = "my_broadcast_notification_share";
    public static final String AUTO_START_CLOSE_ACTION = "auto_start_close";
    public static final String AUTO_START_SHOW_ACTION = "auto_start_show";
    public static final String KEEP_ALIVE_SHOW_ACTION = "keep_alive_show";
    /**
     * Each MSG_ value equals its own constant name, so the value in a log or bundle reads the same
     * as the code that used it.
     */
    public static final String MSG_SELECT_DEVICE = "MSG_SELECT_DEVICE";
    public static final String MSG_FWD = "MSG_FWD";
    public static final String MSG_DELETE = "MSG_DELETE";
    public static final String MSG_COPY = "MSG_COPY";
    public static final String MSG_UPDATE_INDEX = "MSG_UPDATE_INDEX";
    public static final String MSG_ADD_INDEX = "MSG_ADD_INDEX";
    public static final String MSG_SHARE = "MSG_SHARE";

    /**
     * Device identity tags; the encrypted device id uses its own element, separate from the plain
     * one.
     */
    public static final String DEVICE_ID_START = "<deviceId>";
    public static final String DEVICE_ID_END = "</deviceId>";
    public static final String DEVICE_ID_ENCRYPTED_START = "<deviceIdEnc>";
    public static final String DEVICE_ID_ENCRYPTED_END = "</deviceIdEnc>";
    public static final String DEVICE_NAME_START = "<deviceName>";
    public static final String DEVICE_NAME_END = "</deviceName>";
    public static final String DEVICE_TYPE_START = "<deviceType>";
    public static final String DEVICE_TYPE_END = "</deviceType>";

    public static final String KEY_START = "<key>";
    public static final String KEY_END = "</key>";

    /**
     * Contact tags; CONTACT_ID_START reuses "<id>", and phone numbers nest in numberItem elements,
     * which the ">" ending keeps distinct from "<phoneNumber>".
     */
    public static final String CONTACT_ALL_START = "<contactAll>";
    public static final String CONTACT_ALL_END = "</contactAll>";
    public static final String CONTACT_START = "<contact>";
    public static final String CONTACT_END = "</contact>";
    public static final String CONTACT_ID_START = "<id>";
    public static final String CONTACT_ID_END = "</id>";
    public static final String CONTACT_DISPLAY_NAME_START = "<displayName>";
    public static final String CONTACT_DISPLAY_NAME_END = "</displayName>";
    public static final String CONTACT_HAS_ICON_START = "<hasIcon>";
    public static final String CONTACT_HAS_ICON_END = "</hasIcon>";
    public static final String CONTACT_PHONE_NUMBER_START = "<phoneNumber>";
    public static final String CONTACT_PHONE_NUMBER_END = "</phoneNumber>";
    public static final String CONTACT_PHONE_NUMBER_ITEM_START = "<phoneNumberItem>";
    public static final String CONTACT_PHONE_NUMBER_ITEM_END = "</phoneNumberItem>";
    public static final String CONTACT_PHONE_TYPE_START = "<phoneType>";
    public static final String CONTACT_PHONE_TYPE_END = "</phoneType>";
    public static final String CONTACT_ICON_START = "<contactIcon>";
    public static final String CONTACT_ICON_END = "</contactIcon>";
    public static final String CONTACT_REQUEST_ALL_START = "<contactRequestAll>";
    public static final String CONTACT_REQUEST_ALL_END = "</contactRequestAll>";
    public static final String CONTACT_ICON_REQUEST_START = "<contactIconRequest>";
    public static final String CONTACT_ICON_REQUEST_END = "</contactIconRequest>";

    public static final long notificationRefreshInterval = 1000;

    /**
     * Holds five closing tags: CONTAINER_END, PING_END, PING_STEALTH_END, PUBLIC_KEY_END and
     * HANDSHAKE_1_END. Other closing tags such as HANDSHAKE_2_END and PING_REPLY_END are not in
     * it. The final keyword fixes only the array reference, not its elements.
     */
    public static final String[] endStringsFirstLevel = {CONTAINER_END, PING_END, PING_STEALTH_END, PUBLIC_KEY_END, HANDSHAKE_1_END};

    /**
     * Maps each constant to a one-character string code from "1" to "7". Enum.valueOf works on
     * constant names, so DeviceTypes.valueOf("1") throws IllegalArgumentException; getting a
     * constant back from its code needs a loop over values() that compares get().
     */
    public enum DeviceTypes {
        A_E("1"),
        A_P("2"),
        A_G("3"),
        W_P("4"),
        W_G("5"),
        M("6"),
        L("7");

        /**
         * Set only in the constructor and never changed, even though it is not declared final.
         */
        private String type;

        private DeviceTypes(String type) {
            this.type = type;
        }

        public String get() {
            return type;
        }
    }

    /**
     * Message kinds with int codes 1 to 3, where each code is one more than the ordinal; for
     * example Poke.ordinal() is 2 and Poke.get() is 3.
     */
    public enum MessageTypes {
        My(1),
        Other(2),
        Poke(3);

        private final int index;

        private MessageTypes(int index) {
            this.index = index;
        }

        public int get() {
            return index;
        }
    }

    /**
     * Remote control actions with int codes 1 to 11 in declaration order, from Shutdown at 1 to
     * Lock at 11, so the code is always ordinal() + 1.
     */
    public enum RemoteControlTypes {
        Shutdown(1),
        Sleep(2),
        Hibernate(3),
        Restart(4),
        VolumeUp(5),
        VolumeDown(6),
        VolumeOff(7),
        PlayPause(8),
        SkipPrev(9),
        SkipNext(10),
        Lock(11);

        private final int index;

        private RemoteControlTypes(int index) {
            this.index = index;
        }

        public int get() {
            return index;
        }
    }

    /**
     * The codes run against declaration order, so ordinal() and get() disagree: My.ordinal() is 0
     * but My.get() is 2, and Other.ordinal() is 1 but Other.get() is 1. Always use get() for the
     * stored or sent value.
     */
    public enum SMSTypes {
        My(2),
        Other(1);

        private final int index;

        private SMSTypes(int index) {
            this.index = index;
        }

        public int get() {
            return index;
        }
    }

    /**
     * Device list filters, each with an int code from 1 to 6 and a key string. Every key shares
     * the "message_device_list_" prefix with PROMPT_DEVICE_NAME_KEY.
     */
    public enum Devices4Msg {
        ONLINE(1, "message_device_list_online"),
        AUTH(2, "message_device_list_authorized"),
        AUTH_ONLINE(3, "message_device_list_authorized_online"),
        NOT_AUTH(4, "message_device_list_non_authorized"),
        ALL(5, "message_device_list_all"),
        ME(6, "message_device_list_to_me");

        private final int index;
        private final String key;

        private Devices4Msg(int index, String key) {
            this.index = index;
            this.key = key;
        }

        public int get() {
            return index;
        }

        /**
         * Returns the key string given to the constructor, for example "message_device_list_to_me"
         * for ME.
         */
        public String getKey() {
            return key;
        }
    }
}
