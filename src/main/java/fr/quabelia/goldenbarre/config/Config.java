/*
 * Holds the web services base address in a mutable static string.
 */
package fr.quabelia.goldenbarre.config;

public class Config {

    public static String URL_WS = "https://ws.example/";

}
