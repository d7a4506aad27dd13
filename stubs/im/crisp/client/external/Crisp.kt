// Stand-in for the Crisp chat SDK (im.crisp.client.external; an outside support service). It
// records what the app hands it: website id, token, nickname, session data and segments.
package im.crisp.client.external

import android.content.Context

object Crisp {
    var websiteId: String? = null
        private set
    var tokenId: String? = null
        private set
    var nickname: String? = null
        private set
    val session = linkedMapOf<String, Any>()
    val segments = mutableListOf<String>()

    fun configure(context: Context, websiteId: String) { this.websiteId = websiteId }
    fun setTokenID(context: Context, tokenId: String?) { this.tokenId = tokenId }
    fun setUserNickname(nickname: String) { this.nickname = nickname }
    fun setSessionString(key: String, value: String) { session[key] = value }
    fun setSessionInt(key: String, value: Int) { session[key] = value }
    fun setSessionBool(key: String, value: Boolean) { session[key] = value }
    fun setSessionSegments(segments: List<String>, overwrite: Boolean) {
        if (overwrite) this.segments.clear()
        this.segments.addAll(segments)
    }
}
