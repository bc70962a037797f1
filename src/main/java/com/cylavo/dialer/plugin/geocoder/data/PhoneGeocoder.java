/*
 * Turns a phone number string into location text, optionally followed by a carrier name. geocode
 * parses the number into one reused PhoneNumber and, for country code 86 with region CN, first
 * tries getLocation. getLocation combines a carrier guessed from leading digits by getCarrierName
 * with an area from ExtraGeo.lookup. When that gives null, or for other numbers, the
 * libphonenumber offline geocoder and carrier mapper produce the text instead.
 */
package com.cylavo.dialer.plugin.geocoder.data;

import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import android.text.TextUtils;

import java.util.Locale;

public class PhoneGeocoder
{
    private final PhoneNumber parsedNumber = new PhoneNumber();
    
    private String getCarrierName(long number)
    {
        // Cuts the number to its first three digits, e.g. 13912345678 becomes 139, which picks the
        // carrier below; a number of three or fewer digits is used as it stands.
        long prefix = number;
        while (prefix > 999)
            prefix /= 10;
        String result = null;
        switch ((int)prefix)
        {
            case 130: // 130,131,132联通. 145,155,156联通. 185, 186联通.
            case 131:
            case 132:
            case 145:
            case 155:
            case 156:
            case 185:
            case 186:
                result = "联通";
                break;
            
            case 133: // 133,153,180,181,189电信
            case 153:
            case 189:
            case 180:
            case 181:
                result = "电信";
                break;
            
            case 135: // 135-139, 147移动. 150, 151, 152, 157, 158, 159移动.
            case 136:
            case 137:
            case 138:
            case 139:
            case 147:
            case 150:
            case 151:
            case 152:
            case 157:
            case 158:
            case 159:
                // 182, 183, 184移动. 187, 188移动.
            case 182:
            case 183:
            case 184:
            case 187:
            case 188:
                result = "移动";
                break;
        }
        // An unknown three-digit prefix falls back to the first four digits, e.g. 13401234567
        // gives 1340; if neither matches, null is returned.
        if (result == null)
        {
            while (number > 9999)
                number /= 10;
            switch ((int)number)
            {
                case 1349: // 1349 电信
                    result = "电信";
                    break;
                
                case 1340: // 1340-1348 移动
                case 1341:
                case 1342:
                case 1343:
                case 1344:
                case 1345:
                case 1346:
                case 1347:
                case 1348:
                    result = "移动";
                    break;
            }
        }
        return result;
    }
    
    private String getLocation(long number, boolean checkValidity)
    {
        String area = null;
        String operator = getCarrierName(number);
        if (checkValidity)
        {
            if (operator != null)
            {
                // With validation, only a number from 13000000000 to 18999999999 keeps its carrier
                // and is trimmed by four digits for the area lookup, e.g. 13912345678 becomes
                // 1391234; otherwise the carrier is dropped and the full number is looked up.
                if (number >= 13000000000l && number <= 18999999999l)
                    number = number / 10000;
                else
                    operator = null;
            }
            area = ExtraGeo.lookup(number);
        }
        else
        {
            if (operator != null)
            {
                // Without validation, any number with a known carrier is cut to at most seven
                // leading digits, whatever its length.
                while (number > 9999999l)
                    number = number / 10;
            }
            area = ExtraGeo.lookup(number);
        }
        String result = null;
        // Area and carrier are joined by a space; a carrier with no area gets a fixed country
        // prefix, and null tells geocode to fall back to the library.
        if (area != null)
            result = (operator == null) ? area : (area + " " + operator);
        else if (operator != null)
            result = "中国 " + operator;
        return result;
    }
    
    public synchronized String geocode(String number, String countryIso, Locale locale, boolean checkValidity)
    {
        String result;
        try
        {
            // This field is reused on every call, so concurrent calls on one instance take turns.
            parsedNumber.clear();
            PhoneNumberUtil.getInstance().parse(number, countryIso, parsedNumber);
            if (parsedNumber.getCountryCode() == 86 && "CN".equalsIgnoreCase(countryIso))
            { // Chinese numbers: try the bundled area/carrier lookup first.
                result = getLocation(parsedNumber.getNationalNumber(), checkValidity);
                if (result != null)
                    return result;
            }
            // With checkValidity the library's validating call is used, otherwise the call that
            // assumes the number is already valid.
            result = checkValidity ? PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(parsedNumber, locale, countryIso) : PhoneNumberOfflineGeocoder.getInstance().getDescriptionForValidNumber(parsedNumber, locale, countryIso);
            
            if (!TextUtils.isEmpty(result))
            {
                // A failing carrier lookup is ignored so the location found so far is still
                // returned.
                try
                {
                    String carrier = checkValidity ? PhoneNumberToCarrierMapper.getInstance().getNameForNumber(parsedNumber, locale) : PhoneNumberToCarrierMapper.getInstance().getNameForValidNumber(parsedNumber, locale);
                    if (!TextUtils.isEmpty(carrier))
                        result += ", " + carrier;
                }
                catch (Exception ex)
                {
                }
            }
        }
        catch (Exception ex)
        {
            // Any parse or geocoding exception makes the whole result null.
            result = null;
        }
        return result;
    }
}
