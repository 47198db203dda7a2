package app.state;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import lib.pull.io.JsonReader;

public final class ResponseParser {

    // Maps response element names to the field they fill
    private Hashtable keyTypes = new Hashtable();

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
     * This expects one flat object whose values are all read as text.
     */
    final void parse(String response) {
        JsonReader reader;
        Object key = null;
        try {
            reader = new JsonReader();
            reader.setInput(new InputStreamReader(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8"));
            reader.nextToken();
            while (reader.nextToken() != 3) {
                reader.require(2, null, null);
                String jsonKey = reader.getName();
                // A name missing from keyTypes makes get return null and unboxing throw, which
                // ends the parse. Fields read before it are kept.
                int keyType = ((Integer) keyTypes.get(jsonKey)).intValue();
                switch (keyType) {
                    case 0:
                        GameData.state = reader.readText();
                        break;
                    case 1:
                        GameData.message = reader.readText();
                        // message2 is set only when a State of "1" came before Message in the same
                        // response.
                        if (GameData.state.equals("1")) {
                            GameData.instance.message2 = GameData.message;
                            break;
                        }
                        break;
                    case 2:
                        GameData.userId = reader.readText();
                        break;
                    case 3:
                        GameData.serverKey = reader.readText();
                        break;
                    // The ranking's fields are stored by ScoreSyncThread.parseResponse; here they are
                    // read past and the key is kept.
                    case 4:
                        reader.readText();
                        break;
                    case 5:
                        reader.readText();
                        break;
                    case 6:
                        reader.readText();
                        break;
                    case 7:
                        reader.readText();
                        break;
                    case 8:
                        reader.readText();
                        break;
                }
                reader.require(3, null, null);
            }
            reader.require(3, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
