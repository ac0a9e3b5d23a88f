/*
 * Holds one mutable string, EMAIL, that is shared process-wide through static access.
 */
package com.calvitro.ok.utils;

public class Constants {
    static public String EMAIL="";
}
