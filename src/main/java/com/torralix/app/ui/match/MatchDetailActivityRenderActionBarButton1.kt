package com.torralix.app.ui.match

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to submitJoin on the given activity; invoke() calls it with no arguments.
 */
private class MatchDetailActivityRenderActionBarButton1(receiver: MatchDetailActivity) :
    FunctionReferenceImpl(0, receiver, MatchDetailActivity::class.java, "submitJoin", "submitJoin()V", 0),
    () -> Any? {
    override fun invoke() {
        (this.receiver as MatchDetailActivity).submitJoin()
    }
}
