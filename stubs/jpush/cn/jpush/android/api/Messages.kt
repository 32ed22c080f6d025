// Stand-in for JPush's Android client: the message objects its receiver hands to the callbacks.
package cn.jpush.android.api

/** A custom (pass-through) message; extra is the JSON the server sent. */
class CustomMessage(val extra: String?) {
    override fun toString() = "CustomMessage(extra=$extra)"
}

/** The result of a command; cmd 2005 carries the registration id in msg. */
class CmdMessage(val cmd: Int, val errorCode: Int, val msg: String) {
    override fun toString() = "CmdMessage(cmd=$cmd, errorCode=$errorCode, msg=$msg)"
}

/** Result of an alias, tag or mobile number operation. */
class JPushMessage

/** A notification JPush shows itself. */
class NotificationMessage
