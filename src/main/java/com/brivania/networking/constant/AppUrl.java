/*
 * Holds the server endpoints as public static strings, each built by concatenation from one https
 * base formed from MainApplication.HTTP_DOMAIN. The values are computed once, in declaration
 * order, when the class is first initialized. Callers read them directly when issuing requests.
 */
package com.brivania.networking.constant;

import com.brivania.common.MainApplication;

public class AppUrl {

    /**
     * Every other URL here derives from this one. The fields are not final, so reassigning
     * BASE_URL later does not change strings already derived from it; each dependent field would
     * have to be reassigned too.
     */
    public static String BASE_URL = "https://" + MainApplication.HTTP_DOMAIN;

    /**
     * Must be declared before the fields that use it, since a static initializer cannot read a
     * later field by simple name. For example, VCLIK_ADD_URL becomes the base followed by
     * /resource/add2.php.
     */
    public static String RESOURCE_BASE_URL = (BASE_URL + "/resource/");
    public static String VCLIK_ADD_URL = RESOURCE_BASE_URL + "add2.php";
    public static String DOWNLOAD_URL = RESOURCE_BASE_URL + "view_post.php";
    /**
     * CLIENT_BASE_URL and COMMON_BASE_URL are folder prefixes ending in a slash, so appending a
     * script name gives a full endpoint, as VCLIK_PROFILE_IMAGE does with get_profile_image.php.
     */
    public static String CLIENT_BASE_URL = BASE_URL + "/client/";

    /**
     * API_URL and GET_STARS_APP resolve to the identical path under /restclient/.
     */
    public static String API_URL = BASE_URL + "/restclient/stars_rest_api.php";
    public static String COMMON_BASE_URL = BASE_URL + "/common/";
    public static String GET_STARS_APP = BASE_URL + "/restclient/stars_rest_api.php";
    public static String VCLIK_PROFILE_IMAGE = COMMON_BASE_URL + "get_profile_image.php";
    /**
     * Prefix for the versioned endpoints below. GET_USER_DOB, for instance, is the base followed
     * by /apiv2/get_user_dob.php.
     */
    public static String APIV2 = BASE_URL + "/apiv2/";

    public static String VCLIK_USER_UPDATE = APIV2 + "user_update.php";
    public static String VCLIK_GROUP_UPDATE = APIV2 + "update_group_pic.php";
    public static String UPDATE_PARENT_EMAIL = APIV2 + "update_parent_email.php";
    public static String GET_PARENT_VERIFICATION_STATUS = APIV2 + "get_parent_verification_status.php";
    public static String VCLIK_PROFILE_IMAGE_ID = APIV2 + "get_profile_image_id.php";
    public static String VCLIK_VALIDATE_USERNAME = APIV2 + "get_vid_from_username.php";
    public static String VCLIK_CREATE_USER_ACCOUNT = APIV2 + "create_star_user.php";
    /**
     * Same string as VCLIK_USER_UPDATE; both end in apiv2/user_update.php.
     */
    public static String VCLIK_USER_TOKEN_UPDATE = APIV2 + "user_update.php";
    public static String GET_USER_DOB = APIV2 + "get_user_dob.php";
    public static String UPDATE_APP_VERSION = APIV2 + "update_app_version.php";
    public static String GET_STARS_CHANNEL_ID = APIV2 + "get_stars_channel_id.php";
    public static String GET_GROUP_SIZE = APIV2 + "get_group_size.php";
    public static String GET_STARS_ACCESS_TOKEN = APIV2 + "get_stars_access_token.php";
    public static String SEND_VOIP_PUSH = APIV2 + "send_voip_push.php";
    public static String VALIDATE_STAR_PIN = APIV2 + "validate_star_pin.php";
    public static String ADD_MESSAGE_STYLE = APIV2 + "add_message_style.php";
    public static String GET_MESSAGE_STYLE = APIV2 + "get_message_style.php";
    public static String DELETE_MESSAGE_STYLE = APIV2 + "delete_message_style.php";
    public static String CREATE_STAR_PIN = APIV2 + "create_star_pin.php";
    public static String LEAVE_GROUP = APIV2 + "leave_group.php";
    public static String DESTROY_GROUP = APIV2 + "destroy_group.php";
    public static String DELETE_ACCOUNT = APIV2 + "delete_account.php";
    public static String GET_STAR_PIN = APIV2 + "get_star_pin.php";
    public static String GET_GROUP_MEMBERS = APIV2 + "get_group_members.php";
    public static String GENERATE_GROUP_NAME = APIV2 + "generate_group_name.php";
    public static String GET_USER_PROFILE = APIV2 + "get_user_profile.php";
    public static String DELETE_CONTACT = APIV2 + "delete_contact.php";
    public static String GET_CONTACTSV2 = APIV2 + "get_contacts_v2.php";
    public static String GET_PENDING_CONTACTS = APIV2 + "get_pending_contacts.php";
    public static String GET_DELETED_CONTACTS = APIV2 + "get_delete_list.php";
    public static String IS_CONTACT_DELETED = APIV2 + "get_last_delete.php";
    public static String CREATE_GROUP = APIV2 + "create_group.php";
    public static String RESEND_PARENT_EMAIL = APIV2 + "resend_parent_email.php";
    public static String VALIDATE_PIN_ADD_TO_GROUP = APIV2 + "validate_pin_add_to_group.php";
    public static String SET_FRIEND_NICK_NAME = APIV2 + "set_friend_nick_name.php";
    public static String SET_FRIEND_SHOW_AS = APIV2 + "set_friend_show_as.php";
    public static String GET_QUICK_MESSAGES = APIV2 + "get_quick_message.php";
    public static String DELETE_QUICK_MESSAGE = APIV2 + "delete_quick_message.php";
    public static String ADD_QUICK_MESSAGE = APIV2 + "add_quick_message.php";
    public static String SEND_SHARE_MESSAGE = APIV2 + "send_share_message2.php";

    public static String FORGOT_PWD_BY_EMAIL = APIV2 + "forgot_star_passwd_byemail.php";

    /**
     * APP_CONFIG and GET_SELF_PROFILE follow the same pattern of the APIV2 prefix plus a script
     * name, so changing APIV2 moves every endpoint that uses it.
     */
    public static String APP_CONFIG = APIV2 + "get_app_configs.php";

    public static String CREATE_PRODUCT_PURCHASE = APIV2 + "create_product_purchase.php";

    public static String GET_SELF_PROFILE = APIV2 + "get_self_info.php";
}
