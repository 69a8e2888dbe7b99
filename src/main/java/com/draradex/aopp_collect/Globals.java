package com.draradex.aopp_collect;

/**
 * Holds shared static values: operator id and name, charset, server base URL, storage file names,
 * and comma-dot decimal converters.
 */
public abstract class Globals {
    public static String opId = "6191", opName = "Demo OP", CHARSET = "UTF-8";
    public static String HOSTURL = "https://www.app-server.example/scripts/apps/";

    //Storage files for varieties, production and sellings
    public static String varietyFile = "aoppCollect_variety";
    public static String prodFile = "aoppCollect_prod";
    public static String sellingFile = "aoppCollect_sel";

    public static String NumberDecimalFormatter(String numb) {
        // Lets comma-decimal input parse: "12,5" becomes "12.5", which Double.parseDouble accepts.
        return (numb.replaceAll(",", "."));

    }

    public static String frenchFormatConverter(String numb) {
        // The dot is escaped because replaceAll takes a regex; "12.5" becomes "12,5".
        return (numb.replaceAll("\\.", ","));

    }

}
