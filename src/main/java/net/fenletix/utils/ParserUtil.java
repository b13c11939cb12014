package net.fenletix.utils;

import java.util.ArrayList;
import java.util.HashMap;

public final class ParserUtil {

    public static final String DEFAULT_KEY = "DEFAULT_KEY";

    /**
     * convert {a,b,c} to [{DEFAULT_KEY:a},{DEFAULT_KEY:b},{DEFAULT_KEY:c}]
     */
    public static ArrayList list4Repeat(ArrayList keys){
        return list4Repeat(keys, DEFAULT_KEY);
    }
    
    /**
     * convert list to array list with one element of the hash map the value of 
     * each element in list and the key specified as parameter
     */
    public static ArrayList list4Repeat(ArrayList list, String key){
        final int size = list.size();
        ArrayList array = new ArrayList(size);
        for(int i=0; i < size; i++){
            HashMap element = new HashMap();
            element.put(key, list.get(i));
            array.add(i, element);
        }
        return array;
    }
    
    /**
     * Expands tags against the process environment, with a fresh Parser so no scan state is
     * shared.
     */
    public static String substituteEnv(final String source){
		Parser parser = new Parser();
		return parser.substitute(source, System.getenv());
    }
}
