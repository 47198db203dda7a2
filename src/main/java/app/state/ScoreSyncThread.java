/*
 * Runs one network exchange with the score server on its own thread, chosen by action: 1 fetches a
 * user id, 2 registers the saved phone number, and 3 uploads the top local score and reads back
 * the ranking table. Each request is a GET built by string concatenation and signed with an MD5 of
 * the server key, a colon and the current time in milliseconds. When GameData lacks an id, fetchId
 * supplies one first. httpGet reads each reply whole, then it is decoded as UTF-8 and parsed into
 * static fields of GameData, and result picks the status text shown through GameData.instance. run
 * then clears GameData.busy and saves scores.
 */
package app.state;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.race2.GameCanvasBase;
import app.race2.RacingCanvas;

public final class ScoreSyncThread extends Thread {
    // When set, every gateway request is sent twice and the first reply is discarded
    private static boolean preconnect = true;
    /**
     * When true, requests go to intraUrl with no X-Online-Host header and are sent once; when
     * false they go to extraUrl with the host header and, if preconnect is set, are sent twice.
     */
    public boolean useIntranet;
    /**
     * Selects the branch in run: 1, 2 or 3; any other value makes no request and goes straight to
     * the final steps.
     */
    public byte action;
    private String intraUrl = "http://www.scores.example/score/";
    private String extraUrl = "http://10.0.0.172:80/score/";
    private String host = "www.scores.example";
    private String appId = "GAME_ID_PLACEHOLDER";
    /**
     * Outcome of the exchange: 0 until set, 2 on success, 3 on failure; while it stays 0, run
     * leaves the status message unchanged.
     */
    private byte result;

    public final void run() {
        // The JAD attribute Score-Gateway-URL, when present, replaces the fixed gateway address
        String gateway = GameCanvasBase.midlet.getAppProperty("Score-Gateway-URL");
        if (gateway != null) {
            this.extraUrl = gateway;
        }
        switch (this.action) {
            case 1:
                // In this branch fetchId sets result on both success and failure, and the id is
                // the only payload.
                fetchId();
                if (this.result == 2) {
                    GameData.instance.statusMessage = "连接成功";
                    break;
                } else if (this.result == 3) {
                    GameData.instance.statusMessage = "连接失败";
                    break;
                }
                break;
            case 2:
                try {
                    // An id of null, empty or "0" counts as missing; if fetching fails, result
                    // becomes 3 but the request below still runs with whatever id GameData holds,
                    // and its own outcome overwrites result.
                    if (GameData.userId == null || GameData.userId.equals("") || GameData.userId.equals("0")) {
                        this.fetchId();
                    }
                    long now = System.currentTimeMillis();
                    String url;
                    byte[] data;
                    if (this.useIntranet) {
                        // The md5 parameter signs the request: with server key K and time 1000 the
                        // hashed text is "K:1000", and the same millisecond value goes in the time
                        // parameter.
                        url = new StringBuffer().append(this.intraUrl).append("changemobile.jsp?id=").append(GameData.userId).append("&gameid=").append(this.appId).append("&mobile=").append(urlEncode(RacingCanvas.savedPhone)).append("&time=").append(now).append("&md5=").append(GameData.hasher.md5(new StringBuffer().append(GameData.serverKey).append(":").append(now).toString())).toString();
                        data = httpGet(url, null);
                    } else {
                        url = new StringBuffer().append(this.extraUrl).append("changemobile.jsp?id=").append(GameData.userId).append("&gameid=").append(this.appId).append("&mobile=").append(urlEncode(RacingCanvas.savedPhone)).append("&time=").append(now).append("&md5=").append(GameData.hasher.md5(new StringBuffer().append(GameData.serverKey).append(":").append(now).toString())).toString();
                        if (preconnect) {
                            httpGet(url, this.host);
                        }
                        data = httpGet(url, this.host);
                    }
                    // httpGet returns null on any failure, and new String on a null array throws
                    // NullPointerException, so a failed request lands in the catch below.
                    String xml = new String(data, "UTF-8");
                    System.out.println(xml);
                    // The reply goes to the shared parser, and result becomes 2 once parsing
                    // returns; the State value is only printed, not checked.
                    GameData.parser.parse(xml);
                    System.out.println(new StringBuffer().append("State = ").append(GameData.state).toString());
                    System.out.println(new StringBuffer().append("Message = ").append(GameData.message).toString());
                    this.result = 2;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    GameData.state = "";
                    this.result = 3;
                }
                if (this.result == 2) {
                    GameData.instance.statusMessage = "连接成功";
                    break;
                } else if (this.result == 3) {
                    GameData.instance.statusMessage = "连接失败";
                    break;
                }
                break;
            case 3:
                try {
                    // Here only a null or empty id triggers fetchId; an id of "0" is sent as it
                    // is.
                    if (GameData.userId == null || GameData.userId.equals("")) {
                        this.fetchId();
                    }
                    long rankingTime = System.currentTimeMillis();
                    // Uploads the first entry of the local name and score tables, the name
                    // percent-encoded and the score as decimal text.
                    String topName = GameData.names[0];
                    String topScore = String.valueOf(GameData.scores[0]);
                    String rankingUrl;
                    byte[] rankingReply;
                    if (this.useIntranet) {
                        rankingUrl = new StringBuffer().append(this.intraUrl).append("updateranking.jsp?id=").append(GameData.userId).append("&gameid=").append(this.appId).append("&score=").append(topScore).append("&username=").append(urlEncode(topName)).append("&time=").append(rankingTime).append("&md5=").append(GameData.hasher.md5(new StringBuffer().append(GameData.serverKey).append(":").append(rankingTime).toString())).toString();
                        rankingReply = httpGet(rankingUrl, null);
                    } else {
                        rankingUrl = new StringBuffer().append(this.extraUrl).append("updateranking.jsp?id=").append(GameData.userId).append("&gameid=").append(this.appId).append("&score=").append(topScore).append("&username=").append(urlEncode(topName)).append("&time=").append(rankingTime).append("&md5=").append(GameData.hasher.md5(new StringBuffer().append(GameData.serverKey).append(":").append(rankingTime).toString())).toString();
                        if (preconnect) {
                            httpGet(rankingUrl, this.host);
                        }
                        rankingReply = httpGet(rankingUrl, this.host);
                    }
                    String rankingXml = new String(rankingReply, "UTF-8");
                    System.out.println(rankingXml);
                    // parseResponse sets result itself: 2 after a full ranking reply, 3 when the
                    // reply's state is "1".
                    this.parseResponse(rankingXml);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    GameData.state = "";
                    this.result = 3;
                }
                if (this.result == 2) {
                    GameData.instance.statusMessage = "连接成功";
                    break;
                } else if (this.result == 3 && !GameData.state.equals("1")) {
                    GameData.instance.statusMessage = "连接失败";
                    break;
                }
                break;
        }
        // Runs after every branch, failed ones included, so the busy flag is released and the
        // score table saved.
        GameData.busy = false;
        ScoreStore.saveScores();
    }

    /**
     * Sends one GET and returns the whole body, or null when the connection cannot be opened, the
     * status is not 200, no stream is returned or anything is thrown.
     */
    private static byte[] httpGet(String url, String host) {
        byte[] data;
        HttpConnection httpc = null;
        InputStream is = null;
        try {
            httpc = (HttpConnection) Connector.open(url);
            if (httpc == null) {
                return null;
            }
            httpc.setRequestMethod("GET");
            httpc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Requests through the WAP gateway name the real target host in this header
            if (host != null) {
                httpc.setRequestProperty("X-Online-Host", host);
            }
            int status = httpc.getResponseCode();
            if (status != 200) {
                return null;
            }
            is = httpc.openInputStream();
            if (is == null) {
                return null;
            }
            // getLength gives the Content-Length, or -1 when unknown; with a length, reads of at
            // most 1024 bytes fetch exactly that many, e.g. 2500 bytes arrive as 1024, 1024 and
            // 452 when each read fills its request.
            int len = (int) httpc.getLength();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (len > 0) {
                byte[] buf = new byte[1024];
                int actual = 0;
                int bytesRead = 0;
                // Stops once len bytes are in or the stream ends early; a read of 0 bytes just
                // repeats the loop.
                while (len != actual && bytesRead != -1) {
                    bytesRead = is.read(buf, 0, Math.min(buf.length, len - actual));
                    if (bytesRead > 0) {
                        bos.write(buf, 0, bytesRead);
                        actual += bytesRead;
                    }
                }
            } else {
                // Without a length, bytes are copied one by one until end of stream.
                int ch;
                while ((ch = is.read()) != -1) {
                    bos.write(ch);
                }
            }
            bos.close();
            data = bos.toByteArray();
        } catch (Throwable th) {
            data = null;
            th.printStackTrace();
        } finally {
            // Runs on every path, the early returns included; a close failure is only printed and
            // does not change the returned data.
            try {
                if (is != null) {
                    is.close();
                }
                if (httpc != null) {
                    httpc.close();
                }
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Percent-encodes the UTF-8 bytes of text for a query value; letters and digits stay as they
     * are.
     */
    private static String urlEncode(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255 so the two hex digits come from its high
            // and low four bits: a space, 0x20, becomes %20, and '-', '.' and '_' are escaped too.
            int b = bytes[i] & 255;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9') {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Requests a new user id for appId and hands the reply to GameData.parser, then logs
     * GameData.userId. Success is marked only for action 1, leaving result to the calling branch
     * otherwise, while any exception marks failure (3) for every action.
     */
    private void fetchId() {
        try {
            byte[] data;
            if (this.useIntranet) {
                data = httpGet(new StringBuffer().append(this.intraUrl).append("getid.jsp?gameid=").append(this.appId).toString(), null);
            } else {
                String url = new StringBuffer().append(this.extraUrl).append("getid.jsp?gameid=").append(this.appId).toString();
                if (preconnect) {
                    httpGet(url, this.host);
                }
                data = httpGet(url, this.host);
            }
            String xml = new String(data, "UTF-8");
            GameData.parser.parse(xml);
            System.out.println(new StringBuffer().append("id = ").append(GameData.userId).toString());
            if (this.action == 1) {
                this.result = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.result = 3;
        }
    }

    /**
     * Scans the ranking reply by plain text search and stores State, Message, the record count,
     * each record's Nick, Mobile and Score, then Ranking and Update in GameData. Exceptions, such
     * as from a missing closing tag or a non-numeric count, propagate to run, which records
     * failure.
     */
    private void parseResponse(String xml) {
        String stateTag = "State";
        String stateClose = new StringBuffer().append("</").append(stateTag).toString();
        int stateAt = xml.indexOf(stateTag);
        int stateCloseAt = xml.indexOf(stateClose);
        // The value starts one character past the tag name, skipping the '>': in
        // "<State>0</State>" the name is found at 1, so the value runs from 7 up to the closing
        // tag at 8, giving "0". Later searches run on the text from the closing tag on, so they
        // cannot match an earlier field.
        GameData.state = xml.substring(stateAt + stateTag.length() + 1, stateCloseAt);
        String afterState = xml.substring(stateCloseAt);
        System.out.println(new StringBuffer().append("State = ").append(GameData.state).toString());
        String messageTag = "Message";
        String messageClose = new StringBuffer().append("</").append(messageTag).toString();
        int messageAt = afterState.indexOf(messageTag);
        int messageCloseAt = afterState.indexOf(messageClose);
        GameData.message = afterState.substring(messageAt + messageTag.length() + 1, messageCloseAt);
        // State "1" ends parsing early: the server message becomes the status text, result is 3
        // and the ranking fields keep their previous values.
        if (GameData.state.equals("1")) {
            GameData.instance.statusMessage = GameData.message;
            this.result = 3;
            return;
        }
        String afterMessage = afterState.substring(messageCloseAt);
        System.out.println(new StringBuffer().append("Message = ").append(GameData.message).toString());
        String countTag = "count=";
        int countAt = afterMessage.indexOf(countTag);
        int countCloseAt = afterMessage.indexOf("'><TopRecord>");
        // The extra +1 skips the opening quote: in "count='3'><TopRecord>" the value is "3".
        GameData.recordCount = afterMessage.substring(countAt + countTag.length() + 1, countCloseAt);
        String records = afterMessage.substring(countCloseAt);
        System.out.println(new StringBuffer().append("count = ").append(GameData.recordCount).toString());
        int count = Integer.parseInt(GameData.recordCount);
        // A count outside 0 to the remaining text length is rejected before it sizes the three
        // arrays below.
        if (count < 0 || count > records.length()) {
            throw new IllegalArgumentException(new StringBuffer().append("count = ").append(GameData.recordCount).toString());
        }
        GameData.entryNames = new String[count];
        GameData.entryPhones = new String[count];
        GameData.entryTimes = new String[count];
        // Each record is read as Nick, then Mobile, then Score, cutting records after each closing
        // tag; the Score values go into entryTimes.
        for (int i = 0; i < count; i++) {
            String nickTag = "Nick";
            String nickClose = new StringBuffer().append("</").append(nickTag).toString();
            int nickAt = records.indexOf(nickTag);
            int nickCloseAt = records.indexOf(nickClose);
            GameData.entryNames[i] = records.substring(nickAt + nickTag.length() + 1, nickCloseAt);
            records = records.substring(nickCloseAt);
            System.out.println(new StringBuffer().append("Nick = ").append(GameData.entryNames[i]).toString());
            String mobileTag = "Mobile";
            String mobileClose = new StringBuffer().append("</").append(mobileTag).toString();
            int mobileAt = records.indexOf(mobileTag);
            int mobileCloseAt = records.indexOf(mobileClose);
            GameData.entryPhones[i] = records.substring(mobileAt + mobileTag.length() + 1, mobileCloseAt);
            records = records.substring(mobileCloseAt);
            System.out.println(new StringBuffer().append("Mobile = ").append(GameData.entryPhones[i]).toString());
            String scoreTag = "Score";
            String scoreClose = new StringBuffer().append("</").append(scoreTag).toString();
            int scoreAt = records.indexOf(scoreTag);
            int scoreCloseAt = records.indexOf(scoreClose);
            GameData.entryTimes[i] = records.substring(scoreAt + scoreTag.length() + 1, scoreCloseAt);
            records = records.substring(scoreCloseAt);
            System.out.println(new StringBuffer().append("Score = ").append(GameData.entryTimes[i]).toString());
        }
        // Ranking and Update are searched only after the last record, so the reply must place them
        // after the records.
        String rankingTag = "Ranking";
        String rankingClose = new StringBuffer().append("</").append(rankingTag).toString();
        int rankingAt = records.indexOf(rankingTag);
        int rankingCloseAt = records.indexOf(rankingClose);
        GameData.playerRanking = records.substring(rankingAt + rankingTag.length() + 1, rankingCloseAt);
        String afterRanking = records.substring(rankingCloseAt);
        System.out.println(new StringBuffer().append("Ranking = ").append(GameData.playerRanking).toString());
        String updateTag = "Update";
        String updateClose = new StringBuffer().append("</").append(updateTag).toString();
        int updateAt = afterRanking.indexOf(updateTag);
        int updateCloseAt = afterRanking.indexOf(updateClose);
        GameData.lastUploadTime = afterRanking.substring(updateAt + updateTag.length() + 1, updateCloseAt);
        System.out.println(new StringBuffer().append("Update = ").append(GameData.lastUploadTime).toString());
        // Success is recorded only after every field has been read.
        this.result = 2;
    }
}
