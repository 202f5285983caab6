package ru.lormemex.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import ru.lormemex.net.errors.ConnectFailedException;
import ru.lormemex.net.errors.ReadException;
import ru.lormemex.net.errors.ResponseException;

/**
 * Загрузчик для соединения с сервером
 * с поддержкой отслеживаания открытых соединений
 *
 */
public final class HttpConnector
{

    /**
     * Every connection opened by any instance is registered here, so closeAll() can close them
     * from another thread while a download blocks.
     */
    private static Vector openConnections = new Vector();
    private HttpConnection connection = null;
    /**
     * Set only while closeAll() runs; the finally blocks skip their own removal then, since
     * closeAll() empties the list itself.
     */
    private static boolean closing = false;

    /**
     * Opens the URL, requires HTTP 200, and builds a StreamInfo from response headers. The
     * connection is closed on every exit path once it is open.
     */
    public final StreamInfo getSetupData(String url)
    {
        try {
            // The connection is kept in an instance field, so one instance must not run two
            // requests at once, or the second overwrites the first.
            connection = (HttpConnection) Connector.open(url);
            openConnections.addElement(connection);
        } catch (IOException e) {
            throw new ConnectFailedException(url, e);
        }

        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException(String.valueOf(responseCode));
            }
        } catch (IOException e) {
            closeConnection();
            throw new ResponseException(url, e);
        }

        try {
            StreamInfo result = new StreamInfo();
            Vector bitrates = new Vector();

            int bLen, qualNum;

            // A missing or non-numeric "Len" or "Qual_num" header makes Integer.valueOf throw,
            // which surfaces as a ReadException.
            bLen = Integer.valueOf(connection.getHeaderField("Len")).intValue();

            qualNum = Integer.valueOf(connection.getHeaderField("Qual_num")).intValue();

            result.source = connection.getHeaderField("Video_id");
            result.title = connection.getHeaderField("Video_name");
            result.description = connection.getHeaderField("Video_type");
            result.status = connection.getHeaderField("Server_str");
            result.duration = bLen;

            // Quality headers are numbered from 1: with Qual_num = 3 the headers read are S1, S2
            // and S3, in that order. Zero or a negative count leaves the list empty.
            for (int i = 0; i < qualNum; i++) {
                StringBuffer header = new StringBuffer();
                header.append("S").append(i + 1);
                bitrates.addElement(Integer.valueOf(connection.getHeaderField(header.toString())));
            }
            result.bitrates = bitrates;

            return result;
        } catch (Exception e) {
            throw new ReadException("HttpConnector.getSetupData()", e);
        } finally {
            // Response failures throw before this try starts and close their connection there.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    // ignore
                }
                if (openConnections.contains(connection) && (!closing)) {
                    openConnections.removeElement(connection);
                }
            }
        }

    }


	/**
	 * Загрузка из сети байт-массива по адресу <url>
	 * @param  url - адрес сервера (fully qualified)
	 * @param  bLen - ожидаемый размер данных; если не больше 0, берётся длина из ответа сервера
	 * @return массив данных
	 * @throws ConnectFailedException если не удалось соединиться с сервером
	 * @throws ResponseException если сервер вернул код ответа, отличный от 200
	 * @throws ReadException если не удалось прочитать данные
	 */
	public final byte[] download(String url, int bLen)
	{
        InputStream inputStream = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            openConnections.addElement(connection);
        } catch (Exception e) {
            throw new ConnectFailedException(url, e);
        }

        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException(String.valueOf(responseCode));
            }
        } catch (Exception e) {
            closeConnection();
            throw new ResponseException(url, e);
        }

		try {

			inputStream = ((InputConnection) connection).openInputStream();
			int bytesToRead;

            if (bLen > 0) {
                bytesToRead = bLen;
            } else {
                // getLength() returns -1 when the server sends no length, which sends the read to
                // the byte-by-byte path below.
                bytesToRead = (int) ((ContentConnection) connection).getLength();
                bLen = bytesToRead;
            }

			if (bytesToRead > 0) {

                // ok, we know the size of the content
                byte[] content = new byte[bytesToRead];
                int totalRead = 0;
                int read = 0;

                // read() may return fewer bytes than asked, so it loops until the buffer is full
                // or the stream ends. At end of stream -1 is added to totalRead, so a short body
                // leaves totalRead one below the bytes actually read.
                while ((totalRead != bytesToRead) && (read != -1)) {
                    read = inputStream.read(content, totalRead, bytesToRead - totalRead);
                    totalRead += read;
                }

                // With a caller-given size the full array is returned even if the stream ended
                // early; the tail stays zero.
                if (bLen > 0) {
                    return content;
                } else {
                    byte[] result = new byte[totalRead];
                    System.arraycopy(content, 0, result, 0, totalRead);
                    return result;
                }

            }


            // no content length, read byte by byte until end of stream
            int b;
            int i = 0;
            // Fixed 10000-byte buffer: a longer body overflows it, and the resulting exception
            // surfaces as a ReadException.
            byte[] content = new byte[10000];
            while ((b = inputStream.read()) != -1) {
                content[i++] = (byte) b;
            }

            byte[] result = new byte[i];
            System.arraycopy(content, 0, result, 0, i);
            return result;

        } catch (IOException e) {
            throw new ReadException();
        } catch (Exception e) {
            throw new ReadException();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    // ignore
                }
                if (openConnections.contains(connection) && (!closing)) {
                    openConnections.removeElement(connection);
                }
            }
        }

    }


    /**
     * Closes the connection of a request that failed before its read, and unregisters it.
     */
    private void closeConnection() {
        try {
            connection.close();
        } catch (Exception e) {
            // ignore
        }
        if (!closing) {
            openConnections.removeElement(connection);
        }
    }

    /**
     * Closes every registered connection, which can abort a blocking read in download() on another
     * thread.
     */
    public static void closeAll() {
        closing = true;
        // Connections opened during this loop can still be added before removeAllElements() clears
        // the list.
        for (int i = 0; i < openConnections.size(); i++) {
            HttpConnection connection = (HttpConnection) openConnections.elementAt(i);
            try {
                connection.close();
            } catch (Exception e) {
                // ignore
            }
        }
        openConnections.removeAllElements();
        closing = false;
    }

}
