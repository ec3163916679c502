package app.http;

import com.pelvaro.mvpn.mitm.MitmLogger;
import com.pelvaro.mvpn.mitm.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class HttpMessageParser {

    private static HttpMessageParser instance = null;
    private static final MitmLogger logger = MitmLogger.getInstance();

    private HttpMessageParser()
    {

    }

    public static int getContentLength(HttpHeaders headers)
    {
        int len=-1;
        String nfStatus  = headers.getFirstHeader("content-length");
        if(nfStatus != null && !nfStatus.isEmpty() )
        {
            len= Integer.parseInt(nfStatus.trim());
        }
        return len;
    }


    public synchronized static HttpMessageParser getInstance() {
        if(instance==null)
        {
            instance = new HttpMessageParser();
        }

        return instance;
    }

    private static String readLine(InputStream is) throws IOException {

        int c;
        StringBuilder stringBuilder = new StringBuilder();
        while((c = is.read()) > -1) {
            if(c=='\r') {
                if(is.read() == '\n') {
                    break;
                }
            }
            stringBuilder.append((char) c);
        }
        return stringBuilder.toString();
    }

    private void readRequestHeaders(InputStream is, HttpMessage httpMessage) throws IOException {

        String line;
        HttpHeaders requestHeaders = new HttpHeaders();
        logger.logRawPayload(httpMessage,"\r\n===== FROM CLIENT REQUEST STARTED AT: " + logger.getTimestamp() + " ======");

        line = readLine(is);
        boolean reqHead=true;
        while(!line.isEmpty()) {

            if (reqHead) {
                httpMessage.parseRequestLine(line);
                reqHead = false;
            }
            else {
                requestHeaders.addHeaderLine(line);
            }

            logger.logRawPayload(httpMessage,line);
            line = readLine(is);
        }
        logger.logRawPayload(httpMessage,"===== FROM CLIENT REQUEST END =====");
        httpMessage.setRequestHeaders(requestHeaders);
    }



    private byte[] readContentLengthBody(InputStream is, int contentLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(contentLength, 8192));
        byte[] chunk = new byte[8192];
        int remaining = contentLength;
        while(remaining > 0) {
            int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
            if(n == -1) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private byte[] readMultipartBody(InputStream is, String boundary, Charset charset) throws IOException {
        int c;
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder lineBuilder = new StringBuilder();
        while((c = is.read()) > -1) {
            if(c=='\r') {
                lineBuilder.append((char) c);
                if((c = is.read()) > -1) {
                    lineBuilder.append((char) c);
                } else {
                    break;
                }

                if(c=='\n') {
                    stringBuilder.append(lineBuilder);
                    lineBuilder = new StringBuilder();
                }
            } else {
                lineBuilder.append((char) c);
                if(c=='-') {
                    String line = lineBuilder.toString();
                    if(line.endsWith(boundary)) {
                        stringBuilder.append(lineBuilder);
                        break;
                    }
                }
            }
        }

        return stringBuilder.toString().getBytes(charset);
    }

    private byte[] readChunkedBody(InputStream is, Charset charset, HttpMessage httpMessage) throws IOException {
        int c;
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder lineBuilder = new StringBuilder();
        String prvLine = "";
        int trailersExpected=0;
        boolean receivingTrailers = false;
        HttpHeaders headers = httpMessage.getRequestHeaders();
        if(headers!=null)
        {
            if(headers.hasHeader("trailer"))
            {
                List<String> values = headers.getHeaderValues("trailer");
                trailersExpected= values.size();
                logger.logDebug("MITMv2-HttpProcessor","Expecting "+ trailersExpected +" trailer headers...", null);
            }
        }

        while((c = is.read()) > -1) {
            if(c == '\r') {
                lineBuilder.append((char) c);
                if((c = is.read()) > -1) {
                    lineBuilder.append((char) c);
                } else {
                    break;
                }
                if(c=='\n') {
                    if("0\r\n".equals(prvLine)) {
                        receivingTrailers = true;
                        prvLine = lineBuilder.toString();
                    }
                    else {
                        prvLine = lineBuilder.toString();
                    }
                    if(!receivingTrailers) {
                        stringBuilder.append(lineBuilder);
                        lineBuilder = new StringBuilder();
                    }
                    else {
                        if(trailersExpected>=1)
                        {
                            trailersExpected= trailersExpected-1;
                            headers.addHeaderLine(lineBuilder.toString());
                        }
                        else {
                            break;
                        }

                    }
                }
            } else {
                lineBuilder.append((char) c);
            }
        }
        return stringBuilder.toString().getBytes(charset);
    }
    public static boolean isChunked(HttpHeaders headers)
    {
        String chunked = headers.getFirstHeader("transfer-encoding");
        if(chunked != null  && !chunked.isEmpty()) {
            return chunked.trim().equalsIgnoreCase("chunked");
        }
        else
        {
            return false;
        }

    }

    public void parseRequest(Socket socket, HttpMessage httpMessage) throws IOException {

        readRequestHeaders(socket.getInputStream(),httpMessage);
        byte[] body;

        if(RequestHandler.isBodyMethod(httpMessage.getRequestLine().getMethod())) {
            httpMessage.getRequestHeaders().parseContentType();
            body = readBody(socket.getInputStream(),httpMessage);
            httpMessage.setBody(body);
        }
    }

    public void parseResponse(HttpsURLConnection connection, HttpMessage httpMessage) throws IOException {
        List<String> responseLines =null;
        HttpHeaders responseHeaders = new HttpHeaders();
        if(connection== null)
        {
            throw new IOException("Cannot parse response, invalid connection.");
        }

        if(connection.getHeaderFields().size()>0)
        {
            for(String key : connection.getHeaderFields().keySet())
            {
                responseLines = connection.getHeaderFields().get(key);
                if(key!=null)
                {
                   if(responseLines!=null)
                   {
                      responseHeaders.addHeaders(key,responseLines);
                   }
                }
                else
                {
                    if(responseLines!=null)
                    {
                        httpMessage.parseStatusLine(responseLines.get(0));
                    }
                }
            }
        }

        httpMessage.setResponseHeaders(responseHeaders);
    }

    public byte[] readBody(InputStream is, HttpMessage httpMessage) throws IOException {
        byte [] body= null;
        int contentLength = getContentLength(httpMessage.getRequestHeaders());
        boolean isChunked = isChunked(httpMessage.getRequestHeaders());

        if(isChunked) {
            logger.logDebug("MITMv2-HttpProcessor","-> Processing request with chunk content",null);
            body = readChunkedBody(is,httpMessage.getRequestHeaders().getCharset(),httpMessage);
        } else if(httpMessage.getRequestHeaders().getBoundary() != null) {
            logger.logDebug("MITMv2-HttpProcessor","-> Processing request with multi-part content",null);
            body = readMultipartBody(is,httpMessage.getRequestHeaders().getBoundary(),httpMessage.getRequestHeaders().getCharset());
        } else if(contentLength > 0) {
            logger.logDebug("MITMv2-HttpProcessor","-> Processing request with with content-length content",null);
            body = readContentLengthBody(is,contentLength);
        }
        return body ;
    }
}
