// Stand-in for the Crisp SDK's chat screen (an outside support service): an empty activity that
// the app starts to open the chat.
package im.crisp.client.external

import android.app.Activity

class ChatActivity : Activity()
