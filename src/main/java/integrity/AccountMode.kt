package integrity

/** What AccountActivity opens for (its extra "ARG_ACCOUNT_MODE"). */
enum class AccountMode { ADD_EMAIL, ADD_PHONE, CONFIRM_PHONE, ADD_SECURITY_QUESTION }
