package com.torralix.app.ui.match

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same as the first button: invoking it calls submitJoin on the activity.
 */
private class MatchDetailActivityRenderActionBarButton2(receiver: MatchDetailActivity) :
    FunctionReferenceImpl(0, receiver, MatchDetailActivity::class.java, "submitJoin", "submitJoin()V", 0),
    () -> Any? {
    override fun invoke() {
        (this.receiver as MatchDetailActivity).submitJoin()
    }
}
