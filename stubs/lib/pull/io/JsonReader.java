// Stands in for the game's XML pull reader library (lib.pull.io), which no registry serves:
// it hands each call on to kXML 2's pull parser; 2 is a start tag and 3 an end tag.
package lib.pull.io;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class JsonReader {
    private KXmlParser parser = new KXmlParser();

    public void setInput(Reader reader) throws XmlPullParserException {
        this.parser.setInput(reader);
    }

    public int nextToken() throws XmlPullParserException, IOException {
        return this.parser.nextToken();
    }

    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
        this.parser.require(type, namespace, name);
    }

    public String getName() {
        return this.parser.getName();
    }

    public String readText() throws XmlPullParserException, IOException {
        return this.parser.nextText();
    }
}
