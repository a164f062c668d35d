package com.fenmeren.shared.definitions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

//Abstract definition for any aXMLd tag.
public abstract class Abs
{
    //Token delimiters
    private static final String TOKEN_A   = "{* ";
    private static final String TOKEN_B   = " *}";
    private static final String TOKEN_DIV = "\\.";
    private static final String SUID_A    = "[";
    private static final String SUID_B    = "]";
    private static final String SUID_DIV  = "::";

    //Static table to map every TAG to it's Class
    private static final HashMap<String, Class<? extends Abs>> TABLE;
    /**
     * Every tag name that a token may use as its class part must be registered here; a token
     * naming an unlisted tag fails to parse and is left untouched in the text.
     */
    static
    {
        TABLE = new HashMap<String, Class<? extends Abs>>();
        TABLE.put("category", Category.class);
        TABLE.put("command", Command.class);
        TABLE.put("device", Device.class);
        TABLE.put("favorite", Favorite.class);
        TABLE.put("global", Global.class);
        TABLE.put("tag", Tag.class);
        TABLE.put("datetime-parameter", ParameterDatetime.class);
        TABLE.put("picker-parameter", ParameterPicker.class);
        TABLE.put("switch-parameter", ParameterSwitch.class);
        TABLE.put("text-parameter", ParameterText.class);
    }

    //Instance variables
    private final Abs pnode;

    /**
     * Parsed tokens keyed by their full text, including failures stored as null, so a token string
     * is parsed only once per node.
     */
    private final HashMap<String, Token> cache;

    //Default constructor
    public Abs(Abs parentNode)
    {
        pnode = parentNode;
        cache = new HashMap<String, Token>();
    }

    //Some base getters
    public final Abs parent() {return pnode;}

    //Parses a Integer value
    protected static final Integer parseInt(String value, Integer default_value)
    {
        Integer ret = default_value;
        // Any failure, including a null or non-numeric value, falls back to the default instead of
        // throwing.
        try { ret = Integer.valueOf(value); }
        catch (Throwable e) {}
        return ret;
    }

    //Parses a Boolean value
    protected static final Boolean parseBool(String value, Boolean default_value)
    {
        Boolean ret = default_value;
        // Values outside the recognised words, such as "maybe" or "2", keep the default; only "1"
        // and "0" are matched exactly, the words ignore case.
        if (value != null)
        {
            if ("true".equalsIgnoreCase(value) ||
                "on".equalsIgnoreCase(value) ||
                "yes".equalsIgnoreCase(value) ||
                "1".equals(value))
            {
                ret = Boolean.TRUE;
            }
            else if ("false".equalsIgnoreCase(value) ||
                     "off".equalsIgnoreCase(value) ||
                     "no".equalsIgnoreCase(value) ||
                     "0".equals(value))
            {
                ret = Boolean.FALSE;
            }
        }
        return ret;
    }

    //Process tokens inside a string value
    protected final String processTokens(String value)
    {
        HashMap<String, Token> token_map = new HashMap<String, Token>();
        // First pass collects each distinct "{* ... *}" span. Replacement happens only afterwards
        // so that inserted values are never rescanned for tokens.
        for (int pos = 0; pos != -1; )
        {
            Token curToken = null;

            //Token A
            pos = value.indexOf(TOKEN_A, pos);
            if (pos != -1)
            {
                //Token B
                int token_end = value.indexOf(TOKEN_B, pos);
                // An opening delimiter with no closing one sets pos to -1 and ends the scan, so
                // the rest of the string is ignored.
                if (token_end != -1)
                {
                    //Parse the token
                    token_end += TOKEN_B.length();
                    String curTokenValue = value.substring(pos, token_end);
                    // Unparseable tokens still advance pos past their end, so they stay verbatim
                    // in the output and never loop.
                    curToken = parseToken(curTokenValue);

                    //Append the token
                    if (curToken != null)
                    {
                        token_map.put(curTokenValue, curToken);
                    }
                }

                //Update pos
                pos = token_end;
            }
        }

        //If the map is not empty
        if (!token_map.isEmpty())
        {
            for (Map.Entry<String, Token> curToken: token_map.entrySet())
            {
                //The target instance to invoke
                final Abs target;

                //Get record
                Token record = curToken.getValue();
                if (record != null)
                {
                    //Get target
                    if (record.clazz == null)
                    {
                        target = this;
                    }
                    else
                    {
                        // With a class, the search climbs through the parents; a uid narrows it to
                        // a named child found in some ancestor's lists.
                        target = searchInstance(record.uid, record.clazz, true);
                    }
                }
                else
                {
                    target = null;
                }

                //Get attribute value
                if (target != null)
                {

                    String attr_value = null;
                    try
                    {
                        // The attribute is a public no-argument method name, for example "{*
                        // [device::tv].uid *}" calls uid() on the device with uid "tv".
                        Method m = target.getClass().getMethod(record.attr);
                        m.setAccessible(true);
                        Object retObj = m.invoke(target);
                        if (retObj != null) attr_value = retObj.toString();
                    }
                    catch (Throwable e)
                    {
                        // Reflection failures or a null result leave the token text in place
                        // rather than removing it.
                        attr_value = null;
                    }

                    //Update the string
                    if (attr_value != null)
                    {
                        // replace() swaps every occurrence of the token, so duplicates are
                        // resolved by one lookup.
                        value = value.replace(curToken.getKey(), attr_value);
                    }
                }
            }
        }

        //Return processed string
        return value;
    }

    //Method that parses a single XML tag
    protected abstract void parse(XmlPullParser xml, String tag) throws Exception;

    //Function callback to apply itself
    protected void apply() {}

    //Method to search for a suid instance through the hierarchy tree
    protected Abs searchInstance(String suid, Class<? extends Abs> clazz, boolean recursive)
    {
        //Return instance
        Abs ret;

        //If not searching by suid and clazz matches that of the instance
        if (suid == null && clazz != null && clazz.isInstance(this))
        {
            // Without a uid, the nearest node of the requested class, self first, wins.
            ret = this;
        }
        else
        {
            //If allowed to recurse and parent exists
            if (recursive && pnode != null)
            {
                ret = pnode.searchInstance(suid, clazz, recursive);
            }
            else
            {
                //Otherwise instance is not found
                ret = null;
            }
        }

        //Return the instance
        return ret;
    }

    //Parses a token
    private final Token parseToken(String value)
    {
        Token ret = null;
        // containsKey is used instead of a null check because null is a cached "invalid" result.
        if (!cache.containsKey(value))
        {
            final String[] token = splitToken(value, TOKEN_A, TOKEN_B, TOKEN_DIV);
            // Only "attr" or "class.attr" forms are accepted; a further dot, as in "a.b.c", makes
            // the token invalid.
            if (token != null && token.length >= 1 && token.length <= 2)
            {
                String class_data = null;
                String attr_data  = token[token.length-1].trim();
                if (attr_data.isEmpty()) attr_data = null;
                if (token.length == 2) class_data = token[0].trim();
                if (attr_data != null)
                {
                    if (class_data != null)
                    {
                        Class<? extends Abs> token_class;
                        String token_uid;
                        final String[] uid = class_data.startsWith(SUID_A) ?
                            splitToken(class_data, SUID_A, SUID_B, SUID_DIV) : new String[] { class_data };
                        // The class part is "tag", "[tag]" or "[tag::uid]"; an empty uid is
                        // rejected.
                        if (uid != null && uid.length >= 1 && uid.length <= 2)
                        {
                            final String curToken_class = uid[0].trim();
                            final String curToken_uid   = (uid.length == 2? uid[1].trim() : null);
                            if (TABLE.containsKey(curToken_class) &&
                                (curToken_uid == null || !curToken_uid.isEmpty()))
                            {
                                token_class = TABLE.get(curToken_class);
                                token_uid   = uid.length == 2? curToken_uid : null;
                                ret = new Token(token_class, token_uid, attr_data);
                            }
                            else
                            {
                                //SUID not found
                            }
                        }
                        else
                        {
                            //Not a valid SUID
                        }
                    }
                    else
                    {
                        ret = new Token(null, null, attr_data);
                    }
                }
                else
                {
                    //Not a valid attribute
                }
            }
            else
            {
                //Not a valid token
            }

            //Put the token in the cache
            cache.put(value, ret);
        }
        else
        {
            ret = cache.get(value);
        }
        return ret;
    }

    //Splits the tokens
    private static final String[] splitToken(String data, String ctokenA, String ctokenB, String cdiv)
    {
        String[] ret = null;
        if (data != null && ctokenA != null && ctokenB != null &&
            data.startsWith(ctokenA) && data.endsWith(ctokenB))
        {
            data = data.substring(ctokenA.length(), data.length() - ctokenB.length()).trim();
            // An empty body yields null and so an invalid token.
            if (cdiv != null && !data.isEmpty())
            {
                ret = data.split(cdiv);
            }
        }
        return ret;
    }

    //Check if two objects are equal
    protected static final boolean equals(Object a, Object b)
    {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    //Safe auto-instantiaion
    @SuppressWarnings("unchecked")
    protected static final <T extends Abs> T newInstance(Abs parentNode, Class<T> clazz)
        throws Exception
    {
        // Every concrete subclass must declare a public constructor taking a single Abs parent, or
        // this throws.
        return (T)clazz.getConstructor(Abs.class).newInstance(parentNode);
    }
    protected static final <T extends Abs> T newInstanceSafe(Abs parentNode, Class<T> clazz)
    {
        T ret;
        // Any construction failure becomes null, so callers must handle a missing instance.
        try { ret = newInstance(parentNode, clazz); }
        catch (Throwable e) { ret = null; }
        return ret;
    }

    //Defines a token
    private static final class Token {
        public final Class<? extends Abs> clazz;
        public final String uid;
        public final String attr;

        public Token(Class<? extends Abs> clazz, String uid, String attr) {
            this.clazz = clazz;
            this.uid = uid;
            this.attr = attr;
        }
    }

}
