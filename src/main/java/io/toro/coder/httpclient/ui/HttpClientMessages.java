/*
 * Looks up localized strings from the HttpClientMessages resource bundle in this package, using
 * numeric string keys. The bundle is loaded once, when the class is initialized, and shared by
 * every lookup. Each key has a public constant holding the key text and a no-argument method of
 * the same name that returns the bundle's string for it, while getMessage accepts any key. Lookups
 * throw MissingResourceException when the bundle has no entry for the key.
 */
package io.toro.coder.httpclient.ui;

import io.toro.coder.xtend.common.annotations.Messages;

import java.util.ResourceBundle;

@Messages
public class HttpClientMessages {
    
    /**
     * Loaded with the default locale in effect at class initialization; a later change of default
     * locale does not reload it. If no bundle with this base name can be found, getBundle throws
     * MissingResourceException, which surfaces as an ExceptionInInitializerError on first use of
     * the class.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle("io.toro.coder.httpclient.ui.HttpClientMessages");

    /**
     * Takes any key, including ones with no constant here. A null key throws NullPointerException,
     * and an unknown key throws MissingResourceException rather than returning null.
     */
    public static String getMessage(String key) {
        return resourceBundle.getString(key);
    }

    /**
     * Each key constant is paired with a method of the same name, so _410() and getMessage(_410)
     * return the same string.
     */
    public static final String _410 = "410";

    /**
     * Each call does a fresh lookup on the shared bundle; nothing is cached in this class.
     */
    public static String _410() {
        return resourceBundle.getString(_410);
    }

    public static final String _411 = "411";

    public static String _411() {
        return resourceBundle.getString(_411);
    }

    /**
     * The pairs are not in numeric order, and order has no effect, since each method reads its own
     * key independently.
     */
    public static final String _511 = "511";

    public static String _511() {
        return resourceBundle.getString(_511);
    }

    public static final String _412 = "412";

    public static String _412() {
        return resourceBundle.getString(_412);
    }

    public static final String _413 = "413";

    public static String _413() {
        return resourceBundle.getString(_413);
    }

    public static final String _414 = "414";

    public static String _414() {
        return resourceBundle.getString(_414);
    }

    public static final String _415 = "415";

    public static String _415() {
        return resourceBundle.getString(_415);
    }

    public static final String _416 = "416";

    public static String _416() {
        return resourceBundle.getString(_416);
    }

    public static final String _417 = "417";

    public static String _417() {
        return resourceBundle.getString(_417);
    }

    public static final String _418 = "418";

    public static String _418() {
        return resourceBundle.getString(_418);
    }

    /**
     * These are compile-time constants, so classes that reference one get the string value
     * inlined. Changing a key's text here means recompiling those classes as well as renaming the
     * entry in the properties file.
     */
    public static final String _100 = "100";

    public static String _100() {
        return resourceBundle.getString(_100);
    }

    public static final String _200 = "200";

    public static String _200() {
        return resourceBundle.getString(_200);
    }

    public static final String _101 = "101";

    public static String _101() {
        return resourceBundle.getString(_101);
    }

    public static final String _201 = "201";

    public static String _201() {
        return resourceBundle.getString(_201);
    }

    public static final String _300 = "300";

    public static String _300() {
        return resourceBundle.getString(_300);
    }

    public static final String _202 = "202";

    public static String _202() {
        return resourceBundle.getString(_202);
    }

    public static final String _400 = "400";

    public static String _400() {
        return resourceBundle.getString(_400);
    }

    public static final String _301 = "301";

    public static String _301() {
        return resourceBundle.getString(_301);
    }

    public static final String _203 = "203";

    public static String _203() {
        return resourceBundle.getString(_203);
    }

    public static final String _500 = "500";

    public static String _500() {
        return resourceBundle.getString(_500);
    }

    public static final String _401 = "401";

    public static String _401() {
        return resourceBundle.getString(_401);
    }

    public static final String _302 = "302";

    public static String _302() {
        return resourceBundle.getString(_302);
    }

    public static final String _501 = "501";

    public static String _501() {
        return resourceBundle.getString(_501);
    }

    public static final String _402 = "402";

    public static String _402() {
        return resourceBundle.getString(_402);
    }

    public static final String _303 = "303";

    public static String _303() {
        return resourceBundle.getString(_303);
    }

    public static final String _204 = "204";

    public static String _204() {
        return resourceBundle.getString(_204);
    }

    public static final String _502 = "502";

    public static String _502() {
        return resourceBundle.getString(_502);
    }

    public static final String _403 = "403";

    public static String _403() {
        return resourceBundle.getString(_403);
    }

    public static final String _304 = "304";

    public static String _304() {
        return resourceBundle.getString(_304);
    }

    public static final String _205 = "205";

    public static String _205() {
        return resourceBundle.getString(_205);
    }

    public static final String _503 = "503";

    public static String _503() {
        return resourceBundle.getString(_503);
    }

    public static final String _404 = "404";

    public static String _404() {
        return resourceBundle.getString(_404);
    }

    public static final String _305 = "305";

    public static String _305() {
        return resourceBundle.getString(_305);
    }

    public static final String _206 = "206";

    public static String _206() {
        return resourceBundle.getString(_206);
    }

    public static final String _504 = "504";

    public static String _504() {
        return resourceBundle.getString(_504);
    }

    public static final String _405 = "405";

    public static String _405() {
        return resourceBundle.getString(_405);
    }

    public static final String _306 = "306";

    public static String _306() {
        return resourceBundle.getString(_306);
    }

    public static final String _505 = "505";

    public static String _505() {
        return resourceBundle.getString(_505);
    }

    public static final String _406 = "406";

    public static String _406() {
        return resourceBundle.getString(_406);
    }

    public static final String _307 = "307";

    public static String _307() {
        return resourceBundle.getString(_307);
    }

    public static final String _407 = "407";

    public static String _407() {
        return resourceBundle.getString(_407);
    }

    public static final String _408 = "408";

    public static String _408() {
        return resourceBundle.getString(_408);
    }

    /**
     * Adding a message means adding a constant, its method and an entry in the base properties
     * file. A missing entry fails only when the method is called, not when the bundle is loaded.
     */
    public static final String _409 = "409";

    public static String _409() {
        return resourceBundle.getString(_409);
    }
}
