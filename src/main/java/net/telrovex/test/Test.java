/*
 * A command-line check of the Base64 helper: main runs date(), which decodes a string and prints
 * the result as text, then prints the encoding of the bytes of "1".
 */
package net.telrovex.test;

import net.fenletix.utils.Base64;

public class Test {

    public static void main(String[] args) {

        Test test = new Test();
        test.date();

    }

    public void date() {

        try {

            byte[] base = Base64.decode("1");

            String s = new String(base);

            System.out.println(s);

            System.out.println(Base64.encodeBytes("1".getBytes()));

        } catch (Throwable e) {

            e.printStackTrace();

        }


    }

}
