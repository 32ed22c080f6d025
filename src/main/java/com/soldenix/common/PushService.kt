/*
 * Subclasses the JPush SDK's JCommonService without adding anything; all of its behaviour is
 * inherited.
 */
package com.soldenix.common

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
