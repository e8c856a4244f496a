/*
 * Reads an HTTP response body into a UTF-8 string, decompressing it when it starts with the GZIP
 * magic bytes. readResponse opens the entity stream and passes it to readStream, which sniffs the
 * first two bytes. Both methods return null if anything throws.
 */
package com.qihoo.mall.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;

public final class ResponseUtil {
    
    private static String readStream(InputStream input) {
        String content = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(input);
            // Marks the stream, peeks at two bytes, then resets so the decoder still sees them.
            // For example, bytes 1f and 8b combine into 0x1f8b.
            bis.mark(2);
            byte[] header = new byte[2];
            int result = bis.read(header);
            bis.reset();
            int headerData = ((header[0] << 8) & 0xFF00) | (header[1] & 0xFF);
            // 以 GZIP 魔数开头的内容需先解压
            InputStream decoded = bis;
            if (result != -1 && headerData == 0x1f8b) {
                decoded = new GZIPInputStream(bis);
            }
            
            InputStreamReader reader = new InputStreamReader(decoded, "utf-8");
            // Decodes in 100-character chunks until read reports no more data.
            char[] data = new char[100];
            int readSize;
            StringBuffer sb = new StringBuffer();
            while ((readSize = reader.read(data)) > 0) {
                sb.append(data, 0, readSize);
            }
            
            content = sb.toString();
            bis.close();
            reader.close();
            decoded.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return content;
    }
    
    public static String readResponse(HttpResponse response) {
        String content = null;
        try {
            InputStream is = response.getEntity().getContent();
            content = readStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return content;
    }

}
