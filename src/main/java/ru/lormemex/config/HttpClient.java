/*
 * Fetches a response over HTTP, either by opening the given URL with the connection's default
 * request method, or by posting a form-encoded body to a fixed API endpoint. The posted body holds
 * the canvas size, platform, time zone offset, video support, device id, the text of the current
 * form screen and the page id. Both paths read the response through the same loop, which checks
 * the canvas cancel flag before each byte. The connection is closed in every case, and each stream
 * it opened is closed before the connection.
 */
package ru.lormemex.config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import ru.lormemex.MainMidlet;
import ru.lormemex.Root;
import ru.lormemex.screen.FormScreen;

/**
 * An abstraction layer that allows other classes to fetch
 * raw (unsanitized) data over HTTP.
 */
public final class HttpClient {

    /**
     * Fetch raw (unsanitized) data.
     * @param isPost false reads the resource at the given URL,
     *               true posts a request for the given page id to the API server
     * @param link the URL to read, or the page id when posting
     * @return the data read from the response
     */
    public static byte[] fetch(boolean isPost, String link) throws IOException {
        // Declared outside the try so the outer finally can close it whichever branch opened it;
        // it stays null if Connector.open throws.
        HttpConnection connection = null;
        try {
            System.out.println(link);
            if (!isPost) {
                connection = (HttpConnection) Connector.open(link);
            } else {
                // Stays empty when no form screen is current, so formfields is then posted with an
                // empty value.
                String formData = "";
                FormScreen formScreen = MainMidlet.AppContext.getCanvas().currentView();
                if (formScreen != null) formData = formScreen.getStatusText();
                // In post mode the link is not opened; it is only sent as the pid field below.
                connection = (HttpConnection) Connector.open("http://v3api.service.example/ru.service.server/");
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                OutputStream writer = ((OutputConnection) connection).openOutputStream();
                try {
                    StringBuffer postData = new StringBuffer();
                    // Fields are joined as name=value pairs separated by "&". Numbers are written
                    // in decimal, e.g. a 240-pixel-wide canvas gives "width=240&". String values
                    // pass through urlEncode.
                    postData.append("app_string").append("=").append(urlEncode(MainMidlet.AppContext.getAppProperty("app_string"))).append("&");
                    postData.append("width")      .append("=").append(Integer.toString(MainMidlet.AppContext.getCanvas().getWidth())).append("&");
                    postData.append("height")     .append("=").append(Integer.toString(MainMidlet.AppContext.getCanvas().getHeight())).append("&");
                    postData.append("platform")   .append("=").append(urlEncode(Root.platform)).append("&");
                    postData.append("client")     .append("=").append("java").append("&");
                    postData.append("version")    .append("=").append("3.2").append("&");
                    postData.append("gmt")        .append("=").append(Integer.toString(Root.timeZoneOffset)).append("&");
                    postData.append("video_supported").append("=").append(Integer.toString(Root.hasVideo3gpp)).append("&");
                    postData.append("pid")        .append("=").append(urlEncode(link)).append("&");
                    postData.append("id")         .append("=").append(MainMidlet.AppContext.getDeviceId()).append("&");
                    // The last field has no trailing "&".
                    postData.append("formfields") .append("=").append(urlEncode(formData));
                    String str = postData.toString();
                    writer.write(str.getBytes());
                    writer.flush();
                } finally {
                    // Closed even when writing fails; the connection itself is closed by the outer
                    // finally.
                    writer.close();
                }
            }
            // Used by both branches; in post mode this reads the server's reply to the body
            // written above.
            DataInputStream reader = new DataInputStream(((InputConnection) connection).openInputStream());
            try {
                int i;
                StringBuffer data = new StringBuffer();
                // Reading stops early when the request is cancelled, so a response may be returned
                // cut short.
                while (!MainMidlet.AppContext.getCanvas().isCancelled() && (i = reader.read()) != -1) {
                    data.append((char) i);
                }
                return data.toString().getBytes();
            } finally {
                reader.close();
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Percent-escapes every UTF-8 byte, letters and digits included, in lowercase hex, e.g. "a b"
     * becomes "%61%20%62".
     */
    private static String urlEncode(String url) {
        StringBuffer buf = new StringBuffer();
        try {
            byte[] bytes = url.getBytes("UTF-8");
            String hex;
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns the signed byte into 0..255, e.g. byte -61 becomes 195,
                // which is "c3".
                hex = Integer.toHexString(0xFF & bytes[i]);
                if (hex.length() == 0) {
                    hex = "00";
                } else if (hex.length() == 1) {
                    // Single hex digits are padded to two, e.g. byte 10 gives "a", which becomes
                    // "0a".
                    hex = "0" + hex;
                }
                buf.append("%" + hex);
            }
        } catch (UnsupportedEncodingException e) { }
        return buf.toString();
    }

}
