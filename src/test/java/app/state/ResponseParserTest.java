/*
 * Feeds ResponseParser one success reply and one error reply, and checks the static GameData
 * fields it fills from them.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseParserTest {

    @Test
    public void readsIdAndKeyAndPassesOnAnError() {
        new GameData();
        new ResponseParser().parse("<Response><State>0</State><Message>OK</Message><id>12</id><key>AB34</key><Nick>AAA</Nick><Mobile>13800000001</Mobile><Score>45000</Score></Response>");
        assertEquals("0", GameData.state);
        assertEquals("12", GameData.userId);
        assertEquals("AB34", GameData.serverKey);
        // The error reply carries no id or key, so only the state and the message are checked.
        new ResponseParser().parse("<Response><State>1</State><Message>校验失败</Message></Response>");
        assertEquals("1", GameData.state);
        assertEquals("校验失败", GameData.instance.statusMessage);
    }
}
