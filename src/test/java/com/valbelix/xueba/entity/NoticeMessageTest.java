/*
 * Parses push payloads into NoticeMessage and checks which types it accepts: type 12 and a payload
 * with no type count as supported, type 7 does not. routerNew, absent from the payload, reads back
 * as an empty string rather than null.
 */
package com.valbelix.xueba.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class NoticeMessageTest {

    @Test
    public void pushPayloadIsParsedAndItsTypeChecked() throws Exception {
        NoticeMessage message = new NoticeMessage(new JSONObject(
                "{\"title\":\"New answer\",\"content\":\"Someone answered\",\"type\":12,"
                        + "\"router\":\"xueba://question?id=3\",\"push_type\":2}"));
        assertEquals("New answer", message.title);
        assertEquals("xueba://question?id=3", message.router);
        assertEquals(2, message.pushType);
        assertEquals("", message.routerNew);
        assertTrue(message.isTypeSupported());

        assertTrue(new NoticeMessage(new JSONObject("{}")).isTypeSupported());
        assertFalse(new NoticeMessage(new JSONObject("{\"type\":7}")).isTypeSupported());
    }
}
