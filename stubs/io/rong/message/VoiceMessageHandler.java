// Stand-in for RongCloud's io.rong.message.VoiceMessageHandler (the IM SDK is not served). The SDK uses it to pack a
// voice clip's file into the message for the network; the in-process IM hands the message over as it is, so the
// file uri already reaches the other side and there is nothing to pack.
package io.rong.message;

import android.content.Context;

import io.rong.imlib.model.Message;

public class VoiceMessageHandler {
    public VoiceMessageHandler(Context context) {
    }

    public void encodeMessage(Message message) {
    }
}
