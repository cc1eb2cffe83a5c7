/*
 * Extends the JPush JCommonService without overriding or adding any behavior.
 */
package com.nornenix.app.push

import cn.jpush.android.service.JCommonService

class HeartPushService : JCommonService()
