package com.midavel.android.jscore.component.stack_js_component.list;

import com.jsoniter.CodegenAccess;
import com.jsoniter.JsonIterator;
import com.jsoniter.spi.Decoder;

import java.io.IOException;

/**
 * Reads a JSON value of any kind as a String.
 */
public class ObjectToStringDecoder implements Decoder
{
    @Override
    public Object decode(JsonIterator iter)
    throws IOException
    {
        byte nextToken = CodegenAccess.nextToken(iter);
        // The peeked byte is unread so that the following read sees the full value.
        CodegenAccess.unreadByte(iter);
        if (nextToken == '"')
        {
            return iter.readString();
        } else
        {
            Object read = iter.read();
            if (read instanceof Number)
            {
                // Numbers are cut to long, so 12.0 becomes "12" and not "12.0"; this also truncates
                // fractions and values beyond the 64-bit range.
                read = ((Number) read).longValue();
            }
            return String.valueOf(read);
        }
    }
}
