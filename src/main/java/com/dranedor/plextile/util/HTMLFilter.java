/*
 * Two static string escapes: filter turns &, <, > and " into entities, and convertString writes
 * line breaks as decimal references, which TextileChunk's REFERENCE step turns back into
 * characters.
 */
package com.dranedor.plextile.util;

/**
 * Puts raw text into the escaped form that TextileParser reads.
 */
public class HTMLFilter
{
    /**
     * Writes each line break as a character reference: "\n" as "&#10;" and "\r" as "&#13;".
     */
    public static String convertString(String data)
    {
        return data.replaceAll("\n", "&#10;").replaceAll("\r", "&#13;");
    }

    /**
     * Escapes the characters that HTML reads as markup. "&" goes first, so the other entities are
     * not escaped twice.
     */
    public static String filter(String data)
    {
        return data.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }
}
