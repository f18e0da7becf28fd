/*
 * Parses one space-separated server line into tokens and exposes accessors for its fields. The
 * constructor runs parse, which keeps every non-empty token in the inherited parts vector and sets
 * type from the first token via typeOf. For a fixed set of types, parse also tries to read the
 * second token as numericCode. Most getters switch on type and pick a field by its position in
 * parts, often stripping a "C=", "N=" or "F=" prefix or URL-decoding the value. Types a getter
 * does not handle give null, -1 or 0.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 ServerMessage表示服务器消息.
 消息的字段是由空格分隔的字符串.
*/
public final class ServerMessage extends Message
{
    /**
     创建服务器消息
     */
    public ServerMessage(String s) throws ProtocolException
    {
        parse(s);
    }

    /**
     解析消息: 按空格拆分字段并记录消息类型,
     部分类型的第二个字段读取为数字代码
    */
    public final void parse(String s) throws ProtocolException
    {
        if (s == null)
        {
            throw new ProtocolException("null message received");
        }

        Enumeration en;
        String l;

        // split returns null when s holds only spaces; such a line is malformed. parts[0] is
        // always the first token and decides the type.
        en = split(s, " ");
        if (en == null)
        {
            throw new ProtocolException("empty message received");
        }
        l = (String) en.nextElement();
        parts.addElement(l);

        type = typeOf(l);

        switch (type)
        {
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
            case 17:
            case 18:
            case 20:
            case 23:
            case 27:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
                String l2 = (String) en.nextElement();
                parts.addElement(l2);

                // For these types the second token is stored as parts[1] before the parse attempt.
                // A non-numeric token still stays in parts and leaves numericCode unchanged.
                try
                {
                    numericCode = Integer.valueOf(l2);
                }
                catch (NumberFormatException e)
                {
                    // ignore
                }

                break;
        }

        // The remaining tokens are appended in order, so an index into parts equals the token's
        // position in the line.
        while (en.hasMoreElements())
        {
            String l2 = (String) en.nextElement();
            parts.addElement(l2);
        }
    }

    /**
     将字符串拆分为若干个子字符串
     */
    public final Enumeration split(String s, String d)
    {
        // Tokens are the stretches between occurrences of d in the trimmed string, and repeated
        // delimiters yield no empty tokens. Example: "X  a b" adds "X" (i=0, j=1), skips the empty
        // gap at j=2, adds "a" (i=3, j=4), then adds "b" when indexOf returns -1.
        Vector v = new Vector();

        String trimmed = s.trim();
        int j;
        int i = 0;
        int n = trimmed.length();

        while (i < n)
        {
            j = trimmed.indexOf(d, i);

            if (j < 0)
            {
                v.addElement(trimmed.substring(i));
                break;
            }

            if (j > i)
            {
                v.addElement(trimmed.substring(i, j));
            }

            i = j + d.length();
        }

        // Returns null rather than an empty enumeration when no token remains, as for "" or "   ",
        // and parse turns that into a ProtocolException.
        return v.isEmpty() ? null : v.elements();
    }

    /**
     返回原因字段,不适用时返回null
     */
    public final String getReason()
    {
        // Only type 31 carries a reason, at parts[2]; the same line's decoded text comes from
        // parts[4] in getDecodedText.
        switch (type)
        {
            case 31:
                return (String) parts.elementAt(2);
            default:
                return null;
        }
    }

  /**
     返回解码后的消息文本

     @返回消息文本,无法获取时返回null
     */
    public final String getDecodedText()
    {
        // Every field access sits inside a catch-all, so a line shorter than the chosen position
        // gives null instead of throwing.
        try
        {
            String sc;
            String v;

            switch (type)
            {
                case 13:
                case 31:
                    return UrlCodec.urlDecode((String) parts.elementAt(4));

                case 15:
                    return UrlCodec.urlDecode((String) parts.elementAt(5));

                case 16:
                case 19:
                    return UrlCodec.urlDecode((String) parts.elementAt(2));

                // Type 2 uses parts[4] only when it starts with "F=": for "F=a%20b", the
                // URL-decoded rest after the prefix is returned.
                case 2:
                    if (parts.size() >= 5 && (sc = (String) parts.elementAt(4)).indexOf("F=") == 0)
                    {
                        return UrlCodec.urlDecode(sc.substring("F=".length()));
                    }
                    else
                    {
                        return null;
                    }

                case 18:
                    if (parts.size() >= 3 && (sc = (String) parts.elementAt(2)).indexOf("F=") == 0)
                    {
                        return UrlCodec.urlDecode(sc.substring("F=".length()));
                    }
                    else
                    {
                        return null;
                    }

                case 21:
                    return UrlCodec.urlDecode((String) parts.elementAt(3));

                // Type 23 looks for "MFN" in parts[1] or, failing that, in parts[2], and decodes
                // the token right after it. A missing following token gives null, and the break
                // leads to the final return.
                case 23:
                    v = (String) parts.elementAt(1);
                    String d = null;

                    if (v.equals("MFN"))
                    {
                        if (parts.size() >= 3)
                        {
                            d = (String) parts.elementAt(2);
                        }

                        if (d != null)
                        {
                            return UrlCodec.urlDecode(d);
                        }
                        else
                        {
                            return null;
                        }
                    }
                    else
                    {
                        v = (String) parts.elementAt(2);

                        if (v.equals("MFN"))
                        {
                            if (parts.size() >= 4)
                            {
                                d = (String) parts.elementAt(3);
                            }

                            if (d != null)
                            {
                                return UrlCodec.urlDecode(d);
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            return null;
                        }
                    }

                case 29:
                    return UrlCodec.urlDecode((String) parts.elementAt(6));
            }
        }
        catch (Exception e)
        {}

        return null;
    }

    /**
     返回联系人的 C= 编号
     */
    public final String getContactId()
    {
        // Type 2 reads the "C=" token at parts[5] when there are six or more tokens and at
        // parts[3] when there are exactly five; "C=abc" yields "abc". Type 27 returns parts[3]
        // with no prefix to strip.
        switch (type)
        {
            case 2:
                if (parts.size() >= 6)
                {
                    String v = (String) parts.elementAt(5);

                    if (v.indexOf("C=") == 0)
                    {
                        return v.substring("C=".length());
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    if (parts.size() == 5)
                    {
                        String v = (String) parts.elementAt(3);

                        if (v.indexOf("C=") == 0)
                        {
                            return v.substring("C=".length());
                        }
                    }

                    return null;
                }
            case 18:
                if (parts.size() >= 5)
                {
                    String v = (String) parts.elementAt(3);

                    if (v.indexOf("C=") == 0)
                    {
                        return v.substring("C=".length());
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }

            case 27:
                return (String) parts.elementAt(3);
            default:
                return null;

        }
    }
    
    /**
     * Returns the token at a position that depends on the type. Types 2 and 18 require an "N="
     * prefix and strip it, and the catch turns a missing token into null.
     */
    public final String getName() //获取名称
    {
        try
        {
            String sc, s;
            switch (type)
            {
                case 7:
                case 11:
                case 16:
                case 19:
                    return (String) parts.elementAt(1);

                case 13:
                case 27:
                case 31:
                    return (String) parts.elementAt(3);

                case 15:
                    return (String) parts.elementAt(4);

                case 29:
                    return (String) parts.elementAt(5);

                case 2:
                    if ((sc = (String) parts.elementAt(3)).indexOf("N=") == 0)
                    {
                        return sc.substring("N=".length());
                    }
                    else
                    {
                        return null;
                    }

                case 18:
                    if ((s = (String) parts.elementAt(1)).indexOf("N=") == 0)
                    {
                        return s.substring("N=".length());
                    }
                    else
                    {
                        return null;
                    }

                case 6:
                case 21:
                    return (String) parts.elementAt(2);
            }
        }
        catch (Exception e)
        {}

        return null;
    }
   
    /**
     * Only type 33 has a destination, at parts[2]; the host and port of the same line come from
     * parts[3].
     */
    public final String getDestination()
    {
        switch (type)
        {
            case 33:
                return (String) parts.elementAt(2);
            default:
                return null;
        }
    }

    /**
     * Cuts the "host:port" token at its first colon, using parts[2] for type 29 and parts[3] for
     * type 33. For example, "server:1864" gives "server".
     */
    public final String getHost() //主机,去掉":端口"部分
    {
        switch (type)
        {
            case 29:
                String h1 = (String) parts.elementAt(2);

                if (h1.indexOf(":") > -1)
                {
                    return h1.substring(0, h1.indexOf(":"));
                }
                else
                {
                    return h1;
                }
            case 33:
                h1 = (String) parts.elementAt(3);

                if (h1.indexOf(":") > -1)
                {
                    return h1.substring(0, h1.indexOf(":"));
                }
                else
                {
                    return h1;
                }
            default:
                return null;
        }
    }

    /**
     * Reads the same token as getHost and parses the text after the first colon: "server:1864"
     * gives 1864, while "server" or "server:x" falls back to 1863. Other types give -1 where
     * getHost gives null.
     */
    public final int getPort() //端口,未给出时为1863
    {
        switch (type)
        {
            case 29:
                String h1 = (String) parts.elementAt(2);

                if (h1.indexOf(":") > -1)
                {
                    try
                    {
                        return Integer.parseInt(h1.substring(h1.indexOf(":") + 1));
                    }
                    catch (NumberFormatException e)
                    {
                        return 1863;
                    }
                }
                else
                {
                    return 1863;
                }
            case 33:
                h1 = (String) parts.elementAt(3);

                if (h1.indexOf(":") > -1)
                {
                    try
                    {
                        return Integer.parseInt(h1.substring(h1.indexOf(":") + 1));
                    }
                    catch (NumberFormatException e)
                    {
                        return 1863;
                    }
                }
                else
                {
                    return 1863;
                }
            default:
                return -1;
        }
    }

   
    /**
     * Type 11 has no status field and always reports the fixed code "FLN". Types 9 and 13 read
     * parts[2], and type 21 reads parts[1].
     */
    public final String getStatus()
    {
        String idx;

        switch (type)
        {
            case 9:
            case 13:
                idx = (String) parts.elementAt(2); break;

            case 21:
                idx = (String) parts.elementAt(1); break;

            case 11:
                idx = "FLN"; break;

            default:
                idx = null;
        }

        return idx;
    }

   
    /**
     * Passes a single token to ContactList.parseParams. That is parts[2] for types 2 and 27; for
     * type 18 it is parts[4] when there are at least five tokens, otherwise the last token.
     */
    public final Hashtable getLists()
    {
        switch (type)
        {
            case 2:
            case 27:
                return ContactList.parseParams((String) parts.elementAt(2));

            case 18:
                if (parts.size() >= 5)
                {
                    return ContactList.parseParams((String) parts.elementAt(4));
                }
                else
                {
                    return ContactList.parseParams((String) parts.lastElement());
                }

            default:
                return null;
        }
    }

    /**
     返回组编号

     @返回组编号,类型18缺少该字段时为"0",不适用时为null
     */
    public final String getGroupKey()
    {
        // For type 18, the last token is used only when the line has exactly six tokens.
        // Everything before the first comma is kept when that comma is past position 0, so "3,7"
        // gives "3" while ",7" stays whole. Type 2 returns its last token only with exactly five
        // tokens and a "C=" token at parts[3].
        try
        {
            String v, s;

            switch (type)
            {
                case 17: return ((String) parts.elementAt(2)).trim();
                case 18:
                    if (parts.size() == 6)
                    {
                        v = ((String) parts.lastElement()).trim();
                        int l;

                        if ((l = v.indexOf(',')) > 0)
                        {
                            return v.substring(0, l).trim();
                        }
                        else
                        {
                            return v;
                        }
                    }
                    return "0";

                case 2:
                    if (parts.size() == 5)
                    {
                        if ((s = (String) parts.elementAt(3)).indexOf("C=") == 0)
                        {
                            return (String) parts.lastElement();
                        }
                    }
                    return null;

                default:
                    return null;
            }
        }
        catch (Exception e)
        {}

        return null;
    }

    /**
     * Only type 30 carries a count, at parts[4]. A missing or non-numeric token gives -1, the same
     * value returned for every other type.
     */
    public final int getContactCount()
    {
        switch (type)
        {
            case 30:
                try
                {
                    return Integer.parseInt(((String) parts.elementAt(4)).trim());
                }
                catch (Exception e)
                {
                    return -1;
                }

            default:
                return -1;
        }
    }

    /**
     * Type 17 holds the group name URL-encoded at parts[1], while getGroupKey reads the same
     * line's key from parts[2].
     */
    public final String getGroupName()
    {
        switch (type)
        {
            case 17:
                return UrlCodec.urlDecode((String) parts.elementAt(1));
            default:
                return null;
        }
    }

     /**
     提供消息体.

     @返回消息体,如果消息的类型不支持则返回null
     */
    public final String getBody()
    {
        // Types 29 and 31 return parts[4] trimmed; type 33 returns parts[5], or null when the line
        // is shorter; type 10 returns parts[2] as is.
        String u;

        switch (type)
        {
            case 29:
            case 31:
                {
                    if ((u = (String) parts.elementAt(4)) != null)
                    {
                        return u.trim();
                    }
                    return null;
                }
            case 33:
                try
                {
                    return (String) parts.elementAt(5);
                }
                catch (IndexOutOfBoundsException e)
                {
                    return null;
                }
            case 10:
                return (String) parts.elementAt(2);

            default:
                return null;
        }
    }


    /**
     * Type 8 keeps its session id at parts[3], and type 29 keeps it at parts[1].
     */
    public final String getSessionId()
    {
        switch (type)
        {
            case 8:
                return (String) parts.elementAt(3);
            case 29:
                return (String) parts.elementAt(1);

            default:
                return null;
        }
    }

    /**
     * Unlike getNumber, which returns the second token parsed in parse, this reads the first
     * token, and only for type 36. A non-numeric first token gives -1.
     */
    public final int getNumericCode() //数字代码
    {
        if (type != 36)
        {
            return -1;
        }

        try
        {
            return Integer.parseInt((String) parts.elementAt(0));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Types 19, 38 and 39 carry the number at parts[3] or parts[2]. Non-numeric text and every
     * other type give 0, so this result cannot be told apart from a real zero.
     */
    public final int getSequence()
    {
        switch (type)
        {
            case 19:
                try
                {
                    return Integer.parseInt((String) parts.elementAt(3));
                }
                catch (NumberFormatException e)
                {
                    return 0;
                }
            case 38:
            case 39:
                try
                    {
                        return Integer.parseInt((String) parts.elementAt(2));
                    }
                    catch (NumberFormatException e)
                    {
                        return 0;
                    }
            default:
                return 0;
        }
    }

   
    /**
     * parse assigns this value only for its listed types, and only when their second token is
     * numeric.
     */
    public final int getNumber()
    {
        return numericCode;
    }
}
