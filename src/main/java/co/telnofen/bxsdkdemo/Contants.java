/*
 * Holds the shared constants: an ID string and the start address that MainActivity falls back to.
 */
package co.telnofen.bxsdkdemo;

public class Contants {

    public static final String ID = "YOUR_APP_ID";
    public static final String url = "http://m.class-site.example/";

}
