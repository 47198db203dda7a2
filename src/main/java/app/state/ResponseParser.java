/*
 * Reads a server reply as XML and copies known element texts into GameData's static fields. The
 * constructor maps each expected element name to a code, and parse walks the root's children in
 * order, switching on that code. State, Message, id and key are stored, and the remaining ranking
 * elements are read without storing them. Any parse error is printed and ends the walk, leaving
 * fields already set.
 */
package app.state;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class ResponseParser {

    // Maps response element names to the field they fill
    private Hashtable keyTypes = new Hashtable();

    /**
     * The codes here must match the case labels in parse.
     */
    public ResponseParser() {
        this.keyTypes.put("State", new Integer(0));
        this.keyTypes.put("Message", new Integer(1));
        this.keyTypes.put("id", new Integer(2));
        this.keyTypes.put("key", new Integer(3));
        this.keyTypes.put("ScoreTop", new Integer(4));
        this.keyTypes.put("TopRecord", new Integer(5));
        this.keyTypes.put("Nick", new Integer(6));
        this.keyTypes.put("Mobile", new Integer(7));
        this.keyTypes.put("Score", new Integer(8));
    }

    /**
     * This expects one flat list of elements whose values are all read as text.
     */
    final void parse(String response) {
        KXmlParser reader;
        try {
            reader = new KXmlParser();
            reader.setInput(new InputStreamReader(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8"));
            // Consumes the first token, expected to be the root start tag; because nextToken
            // reports whitespace and other tokens too, require fails unless each child start tag
            // follows directly.
            reader.nextToken();
            while (reader.nextToken() != XmlPullParser.END_TAG) {
                reader.require(XmlPullParser.START_TAG, null, null);
                String tagName = reader.getName();
                // A name not in the table yields null, and the unboxing throws, ending the parse.
                int keyType = ((Integer) keyTypes.get(tagName)).intValue();
                switch (keyType) {
                    case 0:
                        GameData.state = reader.nextText();
                        break;
                    case 1:
                        GameData.message = reader.nextText();
                        // statusMessage is set only when a State of "1" came before Message in the same
                        // response.
                        if (GameData.state.equals("1")) {
                            // GameData.instance is set only once a GameData has been built; if
                            // none exists this throws and the catch ends the parse.
                            GameData.instance.statusMessage = GameData.message;
                            break;
                        }
                        break;
                    case 2:
                        GameData.userId = reader.nextText();
                        break;
                    case 3:
                        GameData.serverKey = reader.nextText();
                        break;
                    // The ranking's fields are stored by ScoreSyncThread.parseResponse; here they are
                    // read past and the key is kept.
                    case 4:
                        reader.nextText();
                        break;
                    case 5:
                        reader.nextText();
                        break;
                    case 6:
                        reader.nextText();
                        break;
                    case 7:
                        reader.nextText();
                        break;
                    case 8:
                        reader.nextText();
                        break;
                }
                // nextText leaves the reader on the child's end tag, which this checks; the loop
                // stops at the root's end tag.
                reader.require(XmlPullParser.END_TAG, null, null);
            }
            reader.require(XmlPullParser.END_TAG, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
