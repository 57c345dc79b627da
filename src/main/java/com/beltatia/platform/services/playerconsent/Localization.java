package com.beltatia.platform.services.playerconsent;

import android.os.Build;

import java.util.Locale;

public class Localization {

    /**
     * Returns the default locale's script when it reports one. Otherwise "zh" gets a script
     * derived from the country: zh-TW gives "Hant" and zh-CN gives "Hans". Any other language gets
     * an empty string.
     */
    public static String getLocaleScript()
    {
        // getScript() is only available from API 21
        String toRet = "";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (Locale.getDefault().getScript() != null) && (Locale.getDefault().getScript().length() > 0))
            return Locale.getDefault().getScript();


        //check if it needs to auto map "zh" to its proper script
        if( getLocaleSimpleLanguage().equals("zh") ) //need to autogenerate script
        {
            if(getLocaleCountry().equals("HK") || getLocaleCountry().equals("TW") || getLocaleCountry().equals("MO"))
                toRet = "Hant"; //Hant - uses traditional script
            else
                toRet = "Hans"; //Hans - uses simplified script
        }

        return toRet;
    }

    public static String getLocaleSimpleLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocaleLanguage()
    {
        // For "zh" the script is never empty here, so the result always has a script part.
        String toRet = getLocaleScript();

        //check if locale simple language needs to auto map to script based codes ("zh" works like that)
        if(getLocaleSimpleLanguage().equals("zh"))
            toRet = getLocaleSimpleLanguage() + "-" + toRet;
        else
            toRet = getLocaleSimpleLanguage();

        return toRet;
    }

    public static String getLocaleCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleVariant()
    {
        return Locale.getDefault().getVariant();
    }

}
