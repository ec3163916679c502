package app.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpHeaders {

    private  Charset charset = StandardCharsets.ISO_8859_1; /*Default charset for MIME*/
    private String boundary = null;


    LinkedHashMap<String,List<String>> headers = new LinkedHashMap<>();

    private void applyCharset(String charset)
    {
        if(charset!=null)
        {
            charset = charset.toUpperCase().trim();
            try {
                this.charset = Charset.forName(charset);
            }
            catch (IllegalArgumentException e)
            {
                this.charset= Charset.defaultCharset();
            }
        }

    }

    public String getHost(boolean port)
    {
       String host= getFirstHeader("host");
       if(!port)
       {
           // strip the port
           int x = host.indexOf(":");
           if(x>-1)
           {
               host= host.substring(0,x);
           }

       }
       return host;
    }

    public String serialize(boolean terminate,boolean isStub)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String,List<String>> header : headers.entrySet())
        {
           String name = header.getKey();
           for(String value : header.getValue()) {

               stringBuilder.append(name);
               stringBuilder.append(":").append(" ");
               if (!isStub) {
                   if(!value.isEmpty()) {
                       stringBuilder.append(value);
                   }
               } else {
                   stringBuilder.append("*****");
               }
               stringBuilder.append("\r\n");

           }
        }
        if(terminate) {
            stringBuilder.append("\r\n");
        }
        return stringBuilder.toString();

    }

    public LinkedHashMap<String, List<String>> getHeaders() {
        return headers;
    }

    public void addHeaderLine(String headerLine)
    {
        if(headerLine==null || headerLine.isEmpty())
        {
            return ;
        }

        int sep = headerLine.indexOf(":");
        String name = "";
        String value ="";
        if(sep !=-1)
        {
           name= headerLine.substring(0, sep);
           value = headerLine.substring(sep+1).trim();
        }
        else
        {
            name= headerLine;
        }
        addHeader(name,value);

    }

    public void addHeader(String name, String value)
    {
        if(name==null || name.isEmpty())
        {
           return;
        }
        name=name.toLowerCase();
        value= value !=null ? value : "";
        List<String> values = hasHeader(name)? headers.get(name): new ArrayList<>();
        if(values==null)
        {
            values= new ArrayList<>();
        }
        values.add(value);
        headers.put(name,values);

    }
    public void addHeaders(String name, List<String> valueList)
    {
        if(name==null || name.isEmpty())
        {return;   }
        String key= name;
        if(valueList !=null)
        {
            for(String value: valueList)
            {
                addHeader(key,value);
            }
        }
        else
        {
            addHeader(key,null);
        }

    }

    public void removeHeader(String name,boolean all)
    {
        if(name==null || name.isEmpty())
        {
            return;
        }
        String key= name.toLowerCase();
        if(headers.containsKey(key))
        {
            if(all) {
                headers.remove(key);
            }
            else
            {
                List<String> values = headers.get(key);
                if(values!=null)
                {
                    values.remove(0);
                }
                headers.put(key,values);
            }
        }

    }

    public String getBoundary() {
        return boundary;
    }

    public void setHeader(String name, String value)
    {
        if(name==null || name.isEmpty() || value==null)
        {
            return;
        }
        String key= name.toLowerCase();
        List<String> values=null;
        if(headers.containsKey(key))
        {
            values= headers.get(key);
            if(values!=null)
            {
                values.set(0,value);
            }

        }
        if(values==null)
        {
            values= new ArrayList<>();
            values.add(value);
        }
        headers.put(key,values);

    }

    public boolean hasHeader(String name)
    {
        if(name==null || name.isEmpty())
        {
            return false;
        }
        name=name.toLowerCase();
        for(Map.Entry<String,List<String>> header : headers.entrySet())
        {
            if(header.getKey().equals(name))
            {
                return true;
            }

        }
        return false;
    }

    public String getHeaderValue(String name)
    {
        String value = null;
        String key= name.toLowerCase();
        if(hasHeader(key))
        {
            StringBuilder stringBuilder = new StringBuilder();
            List<String> values = headers.get(key);
            if(values!=null) {
                for (String item : values)
                {
                    if (!stringBuilder.toString().isEmpty()) {
                        stringBuilder.append(",");
                        stringBuilder.append(" ");
                    }
                   stringBuilder.append(item);

                }
            }
           value = stringBuilder.toString();
        }
        return value;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getCookie()
    {
       return getHeaderValue("cookie");
    }

    public String getFirstHeader(String name)
    {
        String value =null;
        if(name==null || name.isEmpty())
        {
            return  value ;
        }
        String key= name.toLowerCase();
       for (Map.Entry<String, List<String>> entry :headers.entrySet()) {
           if(entry.getKey()!=null) {
               if (entry.getKey().equals(key)) {
                   if (entry.getValue()!=null){
                   value = entry.getValue().get(0);
                   }
               }
           }


       }
       return value;
    }

    public int getHostPort()
    {
       int port= -1;
       String host= getFirstHeader("host");
       int x = host.indexOf(":");
       if(x>-1 && host.length()>x)
       {
          port = Integer.parseInt(host.substring(x+1));
       }
       return port;
    }

    public List<String> getHeaderValues(String name)
    {
        List<String> values= new ArrayList<>();
        if(name==null || name.isEmpty())
        {
            return values;
        }
        String key = name.toLowerCase();
        for(Map.Entry<String,List<String>> header: headers.entrySet())
        {
            if(header.getKey().equals(key))
            {
               values.addAll(header.getValue());
            }
        }
        return values;

    }

    public void parseContentType()
    {
        String contentType = getFirstHeader("content-type");
        if(contentType==null || contentType.isEmpty())
        {
            return;
        }


        if(contentType.toLowerCase().contains("boundary"))
        {
            String[] values = contentType.split(";");
            for (String value :values)
            {
                if(value.toLowerCase().contains("boundary"))
                {
                    int start = value.indexOf("=");
                    String boundary = value.substring(start+1).trim();
                    this.boundary = boundary+ "--";
                    break;
                }
            }

        }
        if(contentType.toLowerCase().contains("charset"))
        {
            String[] values = contentType.split(";");
            for (String value :values)
            {
                if(value.toLowerCase().contains("charset"))
                {
                    int start = value.indexOf("=");
                    String charset = value.substring(start+1).trim();
                    applyCharset(charset);
                    break;
                }
            }

        }
    }



}
