/*
 * Checks MessageParser's static parsers on literal server replies: the wrapped status form, a
 * cometd success call inside try and catch, and a poll reply whose calls end up in the
 * sentMessages and otherInfos maps.
 */
package com.mitenia.chatnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat server's reply forms as the client reads them. */
@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    @Test
    public void statusRepliesAreReadOnlyInTheirWrapper() throws Exception {
        // The status object is read only from inside t2dstatus(...). The single-quoted key still
        // reads, while bare JSON without the wrapper gives null.
        assertEquals("1", MessageParser.parseStatus("t2dstatus({\"sex\":\"0\",'status':'1'});").getString("status"));
        assertNull(MessageParser.parseStatus("{\"status\":\"1\"}"));
    }

    @Test
    public void cometdRepliesMustEndWithTheirCatch() throws Exception {
        // The call's arguments come back as a JSONArray in order, so index 2 is the third argument
        // and index 3 the object.
        JSONArray login = MessageParser.parseCometdResponse(
                "try{__NTKF_TCHAT__cometd_onSuccess(\"LoginResult\",true,\"c1\",{\"connectable\":\"true\"},\"s1\",0,5);}catch(e){}");
        assertEquals("c1", login.getString(2));
        assertEquals("true", login.getJSONObject(3).getString("connectable"));
        // A reply without the closing catch gives null, and so does an empty reply.
        assertNull(MessageParser.parseCometdResponse("try{__NTKF_TCHAT__cometd_onSuccess(true);}"));
        assertNull(MessageParser.parseCometdResponse(""));
        // Text in the reply keeps its parentheses.
        assertEquals("客服(1)", MessageParser.parseCometdResponse(
                "try{__NTKF_TCHAT__cometd_onSuccess(\"LoginResult\",true,\"客服(1)\");}catch(e){}").getString(2));
    }

    @Test
    public void polledMessagesAndNoticesAreSorted() throws Exception {
        String agent = "try{__NTKF_TCHAT__cometd_onSuccess(\"remoteSendMessage\",1,\"\",{\"userid\":\"a_T2D_1\",\"username\":\"客服\",\"usericon\":\"\"},"
                + "\"<msg type=\\\"1\\\" msgid=\\\"m7\\\" emotion=\\\"0\\\">你好</msg>\");}catch(e){}";
        String notice = "try{__NTKF_TCHAT__cometd_onSuccess(\"remoteNotifyUserInformation\",\"\",{\"status\":\"2\"});}catch(e){}";
        // Both calls in the one string are read. The agent's message is filed under its msgid m7,
        // with the msg element turned into an object at index 4, and the notice is filed under its
        // method name.
        MessageParser.parseMessages(agent + notice);
        JSONArray sent = MessageParser.sentMessages.get("m7");
        assertEquals("你好", sent.getJSONObject(4).getString("jsonmsg"));
        assertEquals("1", sent.getJSONObject(4).getString("type"));
        assertEquals("2", MessageParser.otherInfos.get("remoteNotifyUserInformation").getJSONObject(2).getString("status"));
    }
}
