/*
 * Reads a message's custom int attribute "type", returning 0 when it is absent.
 */
package com.valbelix.xueba.ui.chat;

import com.easemob.chat.EMMessage;

public class MessageTypeUtil {
    
    public static int getMessageType(EMMessage message) {
        return message.getIntAttribute("type", 0);
    }

}
