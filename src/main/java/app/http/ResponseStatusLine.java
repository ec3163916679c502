package app.http;

import com.pelvaro.mvpn.exception.HttpParseException;
import com.pelvaro.mvpn.mitm.MitmLogger;

public class ResponseStatusLine {

    private static final MitmLogger logger = MitmLogger.getInstance();
    String statusLine;
    int statusCode=-1;


    public ResponseStatusLine(String statusLine) throws HttpParseException {
        this.statusLine=statusLine;
        if((statusLine==null) || (statusLine.isEmpty()) || (!statusLine.contains(" ")))
        {
            logger.logError("MITMv2-ResponseLine","Invalid status line: ",statusLine);
            throw new HttpParseException("Invalid status line.");
        }
        String [] segments = statusLine.split("\\s+");
        if(segments.length<2)
        {
            logger.logError("MITMv2-ResponseLine","Invalid format, cannot process status line: ", statusLine);
            throw new HttpParseException("Invalid format, cannot process status line.");
        }
        try
        {
            String version = segments[0].trim();
            statusCode= Integer.parseInt(segments[1].trim());
            int x = segments[0].length() + segments[1].length()+2;
            String reasonPhrase="";
            if(statusLine.length()>x)
            {
                reasonPhrase = statusLine.substring(x).trim();
            }

        }
        catch (NumberFormatException e)
        {
            logger.logError("MITMv2-ResponseLine","Invalid status line: ", statusLine);
            throw new HttpParseException("Invalid status line.");
        }


    }
    public int getStatusCode()
    {
        return this.statusCode;
    }
    public String getStatusLine()
    {
        return this.statusLine;
    }
}
