/*
 * Describes the host's current time zone as a capability record. The constructor reads the JVM
 * default zone through Calendar once, turns its raw and daylight offsets into a minute bias and a
 * standard or daylight mode, and looks the Java zone ID up in the static ZONEMAP table to get a
 * Windows-style zone name, falling back to the raw ID. getBytes then lays these fields out
 * little-endian: a 64-byte block, a two-byte flag, then the name as UTF-16. equals compares only
 * bias and mode, and negotiate always throws, so the record is sent exactly as the constructor
 * computed it.
 */
package com.pelvaro.hdx.client.capability;

import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.Utf16Bytes;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance is a snapshot of the default zone taken when it is constructed. Nothing recomputes
 * bias, mode or name afterwards, so an instance kept across a daylight-saving switch still carries
 * the old values until a new one is built.
 */
public class TimeZoneCap extends Capability {
   private static final String CENTRAL_AMERICA_STANDARD_TIME = "Central America Standard Time";
   private static final int MAX_TIMEZONENAME_LENGTH = 31;
   /**
    * Length in bytes of the fixed block that size() reports. getBytes writes the UNICODE flag at
    * exactly this offset and the name two bytes after it, so changing SIZE moves both.
    */
   private static final int SIZE = 64;
   private static final int SIZEOF_NULL_TERMINATOR = 2;
   private static final int SIZEOF_PADDING_BYTES = 4;
   /**
    * These TIMEZONE_ constants spell the same Windows zone names that appear as values in ZONEMAP,
    * but the static block below puts string literals, not these constants. Editing a constant
    * therefore leaves the table unchanged.
    */
   private static final String TIMEZONE_AFGHANISTAN_STANDARD_TIME = "Afghanistan Standard Time";
   private static final String TIMEZONE_ALASKAN_STANDARD_TIME = "Alaskan Standard Time";
   private static final String TIMEZONE_ARABIAN_STANDARD_TIME = "Arabian Standard Time";
   private static final String TIMEZONE_ARABIC_STANDARD_TIME = "Arabic Standard Time";
   private static final String TIMEZONE_ARAB_STANDARD_TIME = "Arab Standard Time";
   private static final String TIMEZONE_ARGENTINA_STANDARD_TIME = "Argentina Standard Time";
   private static final String TIMEZONE_ATLANTIC_STANDARD_TIME = "Atlantic Standard Time";
   private static final String TIMEZONE_AUS_CENTRAL_STANDARD_TIME = "AUS Central Standard Time";
   private static final String TIMEZONE_AUS_EASTERN_STANDARD_TIME = "AUS Eastern Standard Time";
   private static final String TIMEZONE_AZERBAIJAN_STANDARD_TIME = "Azerbaijan Standard Time";
   private static final String TIMEZONE_AZORES_STANDARD_TIME = "Azores Standard Time";
   private static final String TIMEZONE_BAHIA_STANDARD_TIME = "Bahia Standard Time";
   private static final String TIMEZONE_BANGLADESH_STANDARD_TIME = "Bangladesh Standard Time";
   private static final String TIMEZONE_CANADA_CENTRAL_STANDARD_TIME = "Canada Central Standard Time";
   private static final String TIMEZONE_CAPE_VERDE_STANDARD_TIME = "Cape Verde Standard Time";
   private static final String TIMEZONE_CAUCASUS_STANDARD_TIME = "Caucasus Standard Time";
   private static final String TIMEZONE_CENTRAL_ASIA_STANDARD_TIME = "Central Asia Standard Time";
   private static final String TIMEZONE_CENTRAL_BRAZILIAN_STANDARD_TIME = "Central Brazilian Standard Time";
   private static final String TIMEZONE_CENTRAL_EUROPEAN_STANDARD_TIME = "Central European Standard Time";
   private static final String TIMEZONE_CENTRAL_EUROPE_STANDARD_TIME = "Central Europe Standard Time";
   private static final String TIMEZONE_CENTRAL_PACIFIC_STANDARD_TIME = "Central Pacific Standard Time";
   private static final String TIMEZONE_CENTRAL_STANDARD_TIME = "Central Standard Time";
   private static final String TIMEZONE_CENTRAL_STANDARD_TIME_MEXICO = "Central Standard Time (Mexico)";
   private static final String TIMEZONE_CEN_AUSTRALIA_STANDARD_TIME = "Cen. Australia Standard Time";
   private static final String TIMEZONE_CHINA_STANDARD_TIME = "China Standard Time";
   private static final String TIMEZONE_DATELINE_STANDARD_TIME = "Dateline Standard Time";
   private static final String TIMEZONE_EASTERN_STANDARD_TIME = "Eastern Standard Time";
   private static final String TIMEZONE_EGYPT_STANDARD_TIME = "Egypt Standard Time";
   private static final String TIMEZONE_EKATERINBURG_STANDARD_TIME = "Ekaterinburg Standard Time";
   private static final String TIMEZONE_E_AFRICA_STANDARD_TIME = "E. Africa Standard Time";
   private static final String TIMEZONE_E_AUSTRALIA_STANDARD_TIME = "E. Australia Standard Time";
   private static final String TIMEZONE_E_EUROPE_STANDARD_TIME = "E. Europe Standard Time";
   private static final String TIMEZONE_E_SOUTH_AMERICA_STANDARD_TIME = "E. South America Standard Time";
   private static final String TIMEZONE_FIJI_STANDARD_TIME = "Fiji Standard Time";
   private static final String TIMEZONE_FLE_STANDARD_TIME = "FLE Standard Time";
   private static final String TIMEZONE_GEORGIAN_STANDARD_TIME = "Georgian Standard Time";
   private static final String TIMEZONE_GMT_STANDARD_TIME = "GMT Standard Time";
   private static final String TIMEZONE_GREENLAND_STANDARD_TIME = "Greenland Standard Time";
   private static final String TIMEZONE_GREENWICH_STANDARD_TIME = "Greenwich Standard Time";
   private static final String TIMEZONE_GTB_STANDARD_TIME = "GTB Standard Time";
   private static final String TIMEZONE_HAWAIIAN_STANDARD_TIME = "Hawaiian Standard Time";
   private static final String TIMEZONE_INDIA_STANDARD_TIME = "India Standard Time";
   private static final String TIMEZONE_IRAN_STANDARD_TIME = "Iran Standard Time";
   private static final String TIMEZONE_ISRAEL_STANDARD_TIME = "Israel Standard Time";
   private static final String TIMEZONE_JORDAN_STANDARD_TIME = "Jordan Standard Time";
   private static final String TIMEZONE_KALININGRAD_STANDARD_TIME = "Kaliningrad Standard Time";
   private static final String TIMEZONE_KOREA_STANDARD_TIME = "Korea Standard Time";
   private static final String TIMEZONE_MAGADAN_STANDARD_TIME = "Magadan Standard Time";
   private static final String TIMEZONE_MAURITIUS_STANDARD_TIME = "Mauritius Standard Time";
   private static final String TIMEZONE_MIDDLE_EAST_STANDARD_TIME = "Middle East Standard Time";
   private static final String TIMEZONE_MID_ATLANTIC_STANDARD_TIME = "Mid-Atlantic Standard Time";
   private static final String TIMEZONE_MONTEVIDEO_STANDARD_TIME = "Montevideo Standard Time";
   private static final String TIMEZONE_MOROCCO_STANDARD_TIME = "Morocco Standard Time";
   private static final String TIMEZONE_MOUNTAIN_STANDARD_TIME = "Mountain Standard Time";
   private static final String TIMEZONE_MOUNTAIN_STANDARD_TIME_MEXICO = "Mountain Standard Time (Mexico)";
   private static final String TIMEZONE_MYANMAR_STANDARD_TIME = "Myanmar Standard Time";
   private static final String TIMEZONE_NAMIBIA_STANDARD_TIME = "Namibia Standard Time";
   private static final String TIMEZONE_NEPAL_STANDARD_TIME = "Nepal Standard Time";
   private static final String TIMEZONE_NEWFOUNDLAND_STANDARD_TIME = "Newfoundland Standard Time";
   private static final String TIMEZONE_NEW_ZEALAND_STANDARD_TIME = "New Zealand Standard Time";
   private static final String TIMEZONE_NORTH_ASIA_EAST_STANDARD_TIME = "North Asia East Standard Time";
   private static final String TIMEZONE_NORTH_ASIA_STANDARD_TIME = "North Asia Standard Time";
   private static final String TIMEZONE_N_CENTRAL_ASIA_STANDARD_TIME = "N. Central Asia Standard Time";
   private static final String TIMEZONE_PACIFIC_SA_STANDARD_TIME = "Pacific SA Standard Time";
   private static final String TIMEZONE_PACIFIC_STANDARD_TIME = "Pacific Standard Time";
   private static final String TIMEZONE_PACIFIC_STANDARD_TIME_MEXICO = "Pacific Standard Time (Mexico)";
   private static final String TIMEZONE_PAKISTAN_STANDARD_TIME = "Pakistan Standard Time";
   private static final String TIMEZONE_PARAGUAY_STANDARD_TIME = "Paraguay Standard Time";
   private static final String TIMEZONE_ROMANCE_STANDARD_TIME = "Romance Standard Time";
   private static final String TIMEZONE_RUSSIAN_STANDARD_TIME = "Russian Standard Time";
   private static final String TIMEZONE_SAMOA_STANDARD_TIME = "Samoa Standard Time";
   private static final String TIMEZONE_SA_EASTERN_STANDARD_TIME = "SA Eastern Standard Time";
   private static final String TIMEZONE_SA_PACIFIC_STANDARD_TIME = "SA Pacific Standard Time";
   private static final String TIMEZONE_SA_WESTERN_STANDARD_TIME = "SA Western Standard Time";
   private static final String TIMEZONE_SE_ASIA_STANDARD_TIME = "SE Asia Standard Time";
   private static final String TIMEZONE_SINGAPORE_STANDARD_TIME = "Singapore Standard Time";
   private static final String TIMEZONE_SOUTH_AFRICA_STANDARD_TIME = "South Africa Standard Time";
   private static final String TIMEZONE_SRI_LANKA_STANDARD_TIME = "Sri Lanka Standard Time";
   private static final String TIMEZONE_SYRIA_STANDARD_TIME = "Syria Standard Time";
   private static final String TIMEZONE_TAIPEI_STANDARD_TIME = "Taipei Standard Time";
   private static final String TIMEZONE_TASMANIA_STANDARD_TIME = "Tasmania Standard Time";
   private static final String TIMEZONE_TOKYO_STANDARD_TIME = "Tokyo Standard Time";
   private static final String TIMEZONE_TONGA_STANDARD_TIME = "Tonga Standard Time";
   private static final String TIMEZONE_TURKEY_STANDARD_TIME = "Turkey Standard Time";
   private static final String TIMEZONE_ULAANBAATAR_STANDARD_TIME = "Ulaanbaatar Standard Time";
   private static final String TIMEZONE_US_EASTERN_STANDARD_TIME = "US Eastern Standard Time";
   private static final String TIMEZONE_US_MOUNTAIN_STANDARD_TIME = "US Mountain Standard Time";
   private static final String TIMEZONE_UTC = "UTC";
   private static final String TIMEZONE_UTC_02 = "UTC-02";
   private static final String TIMEZONE_UTC_11 = "UTC-11";
   private static final String TIMEZONE_UTC_12 = "UTC+12";
   private static final String TIMEZONE_VENEZUELA_STANDARD_TIME = "Venezuela Standard Time";
   private static final String TIMEZONE_VLADIVOSTOK_STANDARD_TIME = "Vladivostok Standard Time";
   private static final String TIMEZONE_WEST_ASIA_STANDARD_TIME = "West Asia Standard Time";
   private static final String TIMEZONE_WEST_PACIFIC_STANDARD_TIME = "West Pacific Standard Time";
   private static final String TIMEZONE_W_AUSTRALIA_STANDARD_TIME = "W. Australia Standard Time";
   private static final String TIMEZONE_W_CENTRAL_AFRICA_STANDARD_TIME = "W. Central Africa Standard Time";
   private static final String TIMEZONE_W_EUROPE_STANDARD_TIME = "W. Europe Standard Time";
   private static final String TIMEZONE_YAKUTSK_STANDARD_TIME = "Yakutsk Standard Time";
   /**
    * Written as an int32 at offset 8 by getBytes. The constructor picks this value when DST_OFFSET
    * is positive at construction time, and equals compares it.
    */
   private static final int TIME_ZONE_MODE_DAYLIGHT = 2;
   /**
    * The constructor uses this mode whenever DST_OFFSET is zero or negative. In this mode bias is
    * the raw zone offset alone.
    */
   private static final int TIME_ZONE_MODE_STANDARD = 1;
   /**
    * Written as an int16 at offset 64, right after the fixed block and just before the name.
    */
   private static final short UNICODE = (short)1;
   /**
    * Written as an int32 at offset 4 of every record; no other code reads it.
    */
   private static final int VERSION = 1;
   /**
    * Maps Java TimeZone IDs (region IDs, POSIX-style IDs and "GMT±h:mm" forms) to Windows zone
    * names. It is static, so one table is shared by every instance and subclass. The static
    * initializer fills it before any constructor can run, and the constructor only reads it.
    * Lookup is an exact, case-sensitive string match on the key.
    */
   protected static final Map<String, String> ZONEMAP = new HashMap<>(428);
   /**
    * Offset from local time to UTC in minutes, with the sign flipped: positive west of Greenwich,
    * negative east. In daylight mode it also includes the DST shift. equals compares it, and
    * getBytes writes it at offset 12.
    */
   protected int bias;
   /**
    * Kept in milliseconds, as Calendar returns it, not in minutes like bias. It is zero whenever
    * the constructor chose standard mode with no DST shift, and getBytes writes it unchanged at
    * offset 60.
    */
   private int dstOffset;
   /**
    * Either TIME_ZONE_MODE_STANDARD or TIME_ZONE_MODE_DAYLIGHT after construction. It is
    * protected, so a subclass that changes it also changes what equals and getBytes see.
    */
   protected int operatingMode;
   /**
    * Either the Windows name from ZONEMAP or, when there is no key, the raw Java ID. getBytes uses
    * its length to size the array, so it has to be set before getBytes is called.
    */
   private String timeZoneName;


   static {
      // Keys in the "GMT±h:mm" form sit next to region IDs and are matched only if getID() returns
      // exactly this spelling, including the single-digit hour forms such as "GMT+7:00" further
      // down.
      ZONEMAP.put("GMT+12:00", "Dateline Standard Time");
      ZONEMAP.put("GMT+11:00", "UTC-11");
      ZONEMAP.put("Pacific/Pago_Pago", "UTC-11");
      ZONEMAP.put("Pacific/Niue", "UTC-11");
      ZONEMAP.put("Pacific/Honolulu", "Hawaiian Standard Time");
      ZONEMAP.put("Pacific/Rarotonga", "Hawaiian Standard Time");
      ZONEMAP.put("Pacific/Tahiti", "Hawaiian Standard Time");
      ZONEMAP.put("Pacific/Johnston", "Hawaiian Standard Time");
      ZONEMAP.put("GMT+10:00", "Hawaiian Standard Time");
      ZONEMAP.put("America/Anchorage", "Alaskan Standard Time");
      ZONEMAP.put("America/Juneau", "Alaskan Standard Time");
      ZONEMAP.put("America/Nome", "Alaskan Standard Time");
      ZONEMAP.put("America/Sitka", "Alaskan Standard Time");
      ZONEMAP.put("America/Yakutat", "Alaskan Standard Time");
      ZONEMAP.put("America/Santa_Isabel", "Pacific Standard Time (Mexico)");
      ZONEMAP.put("America/Tijuana", "Pacific Standard Time (Mexico)");
      ZONEMAP.put("America/Los_Angeles", "Pacific Standard Time");
      ZONEMAP.put("America/Vancouver", "Pacific Standard Time");
      ZONEMAP.put("America/Dawson", "Pacific Standard Time");
      ZONEMAP.put("America/Whitehorse", "Pacific Standard Time");
      // Legacy POSIX-style IDs such as PST8PDT, MST7MDT, CST6CDT and EST5EDT are keys too. Each
      // one points at the same Windows name as the large region it follows.
      ZONEMAP.put("PST8PDT", "Pacific Standard Time");
      ZONEMAP.put("America/Phoenix", "US Mountain Standard Time");
      ZONEMAP.put("America/Dawson_Creek", "US Mountain Standard Time");
      ZONEMAP.put("America/Creston", "US Mountain Standard Time");
      ZONEMAP.put("America/Hermosillo", "US Mountain Standard Time");
      ZONEMAP.put("GMT+7:00", "US Mountain Standard Time");
      ZONEMAP.put("America/Chihuahua", "Mountain Standard Time (Mexico)");
      ZONEMAP.put("America/Mazatlan", "Mountain Standard Time (Mexico)");
      ZONEMAP.put("America/Denver", "Mountain Standard Time");
      ZONEMAP.put("America/Edmonton", "Mountain Standard Time");
      ZONEMAP.put("America/Cambridge_Bay", "Mountain Standard Time");
      ZONEMAP.put("America/Inuvik", "Mountain Standard Time");
      ZONEMAP.put("America/Yellowknife", "Mountain Standard Time");
      ZONEMAP.put("America/Ojinaga", "Mountain Standard Time");
      ZONEMAP.put("America/Boise", "Mountain Standard Time");
      ZONEMAP.put("America/Shiprock", "Mountain Standard Time");
      ZONEMAP.put("MST7MDT", "Mountain Standard Time");
      ZONEMAP.put("America/Guatemala", "Central America Standard Time");
      ZONEMAP.put("America/Belize", "Central America Standard Time");
      ZONEMAP.put("America/Costa_Rica", "Central America Standard Time");
      ZONEMAP.put("Pacific/Galapagos", "Central America Standard Time");
      ZONEMAP.put("America/Tegucigalpa", "Central America Standard Time");
      ZONEMAP.put("America/Managua", "Central America Standard Time");
      ZONEMAP.put("America/El_Salvador", "Central America Standard Time");
      ZONEMAP.put("GMT+6:00", "Central America Standard Time");
      ZONEMAP.put("America/Chicago", "Central Standard Time");
      ZONEMAP.put("America/Winnipeg", "Central Standard Time");
      ZONEMAP.put("America/Rainy_River", "Central Standard Time");
      ZONEMAP.put("America/Rankin_Inlet", "Central Standard Time");
      ZONEMAP.put("America/Resolute", "Central Standard Time");
      ZONEMAP.put("America/Matamoros", "Central Standard Time");
      ZONEMAP.put("America/Indiana/Knox", "Central Standard Time");
      ZONEMAP.put("America/Indiana/Tell_City", "Central Standard Time");
      ZONEMAP.put("America/Menominee", "Central Standard Time");
      ZONEMAP.put("America/North_Dakota/Beulah", "Central Standard Time");
      ZONEMAP.put("America/North_Dakota/Center", "Central Standard Time");
      ZONEMAP.put("America/North_Dakota/New_Salem", "Central Standard Time");
      ZONEMAP.put("CST6CDT", "Central Standard Time");
      ZONEMAP.put("America/Mexico_City", "Central Standard Time (Mexico)");
      ZONEMAP.put("America/Bahia_Banderas", "Central Standard Time (Mexico)");
      ZONEMAP.put("America/Cancun", "Central Standard Time (Mexico)");
      ZONEMAP.put("America/Merida", "Central Standard Time (Mexico)");
      ZONEMAP.put("America/Monterrey", "Central Standard Time (Mexico)");
      ZONEMAP.put("America/Swift_Current", "Canada Central Standard Time");
      ZONEMAP.put("America/Regina", "Canada Central Standard Time");
      ZONEMAP.put("America/Bogota", "SA Pacific Standard Time");
      ZONEMAP.put("America/Coral_Harbour", "SA Pacific Standard Time");
      ZONEMAP.put("America/Guayaquil", "SA Pacific Standard Time");
      ZONEMAP.put("America/Port-au-Prince", "SA Pacific Standard Time");
      ZONEMAP.put("America/Jamaica", "SA Pacific Standard Time");
      ZONEMAP.put("America/Cayman", "SA Pacific Standard Time");
      ZONEMAP.put("America/Panama", "SA Pacific Standard Time");
      ZONEMAP.put("America/Lima", "SA Pacific Standard Time");
      ZONEMAP.put("GMT+5:00", "SA Pacific Standard Time");
      ZONEMAP.put("America/Nassau", "Eastern Standard Time");
      ZONEMAP.put("America/Toronto", "Eastern Standard Time");
      ZONEMAP.put("America/Iqaluit", "Eastern Standard Time");
      ZONEMAP.put("America/Montreal", "Eastern Standard Time");
      ZONEMAP.put("America/Nipigon", "Eastern Standard Time");
      ZONEMAP.put("America/Pangnirtung", "Eastern Standard Time");
      ZONEMAP.put("America/Thunder_Bay", "Eastern Standard Time");
      ZONEMAP.put("America/Grand_Turk", "Eastern Standard Time");
      ZONEMAP.put("America/New_York", "Eastern Standard Time");
      ZONEMAP.put("America/Detroit", "Eastern Standard Time");
      ZONEMAP.put("America/Indiana/Petersburg", "Eastern Standard Time");
      ZONEMAP.put("America/Indiana/Vincennes", "Eastern Standard Time");
      ZONEMAP.put("America/Indiana/Winamac", "Eastern Standard Time");
      ZONEMAP.put("America/Kentucky/Monticello", "Eastern Standard Time");
      ZONEMAP.put("America/Louisville", "Eastern Standard Time");
      ZONEMAP.put("EST5EDT", "Eastern Standard Time");
      // Zones with the same base offset can map to different Windows names: New_York gives
      // "Eastern Standard Time" while Indianapolis gives "US Eastern Standard Time". The chosen
      // name is sent as-is, but equals would still count two such instances as equal when bias and
      // mode match.
      ZONEMAP.put("America/Indianapolis", "US Eastern Standard Time");
      ZONEMAP.put("America/Indiana/Marengo", "US Eastern Standard Time");
      ZONEMAP.put("America/Indiana/Vevay", "US Eastern Standard Time");
      ZONEMAP.put("America/Caracas", "Venezuela Standard Time");
      ZONEMAP.put("America/Asuncion", "Paraguay Standard Time");
      ZONEMAP.put("America/Halifax", "Atlantic Standard Time");
      ZONEMAP.put("Atlantic/Bermuda", "Atlantic Standard Time");
      ZONEMAP.put("America/Glace_Bay", "Atlantic Standard Time");
      ZONEMAP.put("America/Goose_Bay", "Atlantic Standard Time");
      ZONEMAP.put("America/Moncton", "Atlantic Standard Time");
      ZONEMAP.put("America/Thule", "Atlantic Standard Time");
      ZONEMAP.put("America/Manaus", "Central Brazilian Standard Time");
      ZONEMAP.put("America/Cuiaba", "Central Brazilian Standard Time");
      ZONEMAP.put("America/Campo_Grande", "Central Brazilian Standard Time");
      ZONEMAP.put("America/La_Paz", "SA Western Standard Time");
      ZONEMAP.put("America/Antigua", "SA Western Standard Time");
      ZONEMAP.put("America/Anguilla", "SA Western Standard Time");
      ZONEMAP.put("America/Aruba", "SA Western Standard Time");
      ZONEMAP.put("America/Barbados", "SA Western Standard Time");
      ZONEMAP.put("America/St_Barthelemy", "SA Western Standard Time");
      ZONEMAP.put("America/Kralendijk", "SA Western Standard Time");
      ZONEMAP.put("America/Boa_Vista", "SA Western Standard Time");
      ZONEMAP.put("America/Eirunepe", "SA Western Standard Time");
      ZONEMAP.put("America/Porto_Velho", "SA Western Standard Time");
      ZONEMAP.put("America/Blanc-Sablon", "SA Western Standard Time");
      ZONEMAP.put("America/Curacao", "SA Western Standard Time");
      ZONEMAP.put("America/Dominica", "SA Western Standard Time");
      ZONEMAP.put("America/Santo_Domingo", "SA Western Standard Time");
      ZONEMAP.put("America/Grenada", "SA Western Standard Time");
      ZONEMAP.put("America/Guadeloupe", "SA Western Standard Time");
      ZONEMAP.put("America/Guyana", "SA Western Standard Time");
      ZONEMAP.put("America/St_Kitts", "SA Western Standard Time");
      ZONEMAP.put("America/St_Lucia", "SA Western Standard Time");
      ZONEMAP.put("America/Marigot", "SA Western Standard Time");
      ZONEMAP.put("America/Martinique", "SA Western Standard Time");
      ZONEMAP.put("America/Montserrat", "SA Western Standard Time");
      ZONEMAP.put("America/Puerto_Rico", "SA Western Standard Time");
      ZONEMAP.put("America/Lower_Princes", "SA Western Standard Time");
      ZONEMAP.put("America/Port_of_Spain", "SA Western Standard Time");
      ZONEMAP.put("America/St_Vincent", "SA Western Standard Time");
      ZONEMAP.put("America/Tortola", "SA Western Standard Time");
      ZONEMAP.put("America/St_Thomas", "SA Western Standard Time");
      ZONEMAP.put("GMT+4:00", "SA Western Standard Time");
      ZONEMAP.put("America/Santiago", "Pacific SA Standard Time");
      ZONEMAP.put("Antarctica/Palmer", "Pacific SA Standard Time");
      ZONEMAP.put("America/St_Johns", "Newfoundland Standard Time");
      ZONEMAP.put("America/Sao_Paulo", "E. South America Standard Time");
      ZONEMAP.put("America/Argentina/Buenos_Aires", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/La_Rioja", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/Rio_Gallegos", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/Salta", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/San_Juan", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/San_Luis", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/Tucuman", "Argentina Standard Time");
      ZONEMAP.put("America/Argentina/Ushuaia", "Argentina Standard Time");
      ZONEMAP.put("America/Catamarca", "Argentina Standard Time");
      ZONEMAP.put("America/Cordoba", "Argentina Standard Time");
      ZONEMAP.put("America/Jujuy", "Argentina Standard Time");
      ZONEMAP.put("America/Mendoza", "Argentina Standard Time");
      ZONEMAP.put("America/Cayenne", "SA Eastern Standard Time");
      ZONEMAP.put("Antarctica/Rothera", "SA Eastern Standard Time");
      ZONEMAP.put("America/Fortaleza", "SA Eastern Standard Time");
      ZONEMAP.put("America/Araguaina", "SA Eastern Standard Time");
      ZONEMAP.put("America/Belem", "SA Eastern Standard Time");
      ZONEMAP.put("America/Maceio", "SA Eastern Standard Time");
      ZONEMAP.put("America/Recife", "SA Eastern Standard Time");
      ZONEMAP.put("America/Santarem", "SA Eastern Standard Time");
      ZONEMAP.put("Atlantic/Stanley", "SA Eastern Standard Time");
      ZONEMAP.put("America/Paramaribo", "SA Eastern Standard Time");
      ZONEMAP.put("GMT+3:00", "SA Eastern Standard Time");
      ZONEMAP.put("America/Godthab", "Greenland Standard Time");
      ZONEMAP.put("America/Montevideo", "Montevideo Standard Time");
      ZONEMAP.put("America/Rio_Branco", "Bahia Standard Time");
      ZONEMAP.put("America/Bahia", "Bahia Standard Time");
      ZONEMAP.put("GMT+2:00", "UTC-02");
      ZONEMAP.put("America/Noronha", "UTC-02");
      ZONEMAP.put("Atlantic/South_Georgia", "Mid-Atlantic Standard Time");
      ZONEMAP.put("Atlantic/Azores", "Azores Standard Time");
      ZONEMAP.put("America/Scoresbysund", "Azores Standard Time");
      ZONEMAP.put("Atlantic/Cape_Verde", "Cape Verde Standard Time");
      ZONEMAP.put("GMT+1:00", "Cape Verde Standard Time");
      ZONEMAP.put("Africa/Casablanca", "Morocco Standard Time");
      // The plain ID "GMT" maps to the name "UTC". Any ID missing from the table, such as
      // "Etc/UTC", skips this entry and is sent under its raw ID.
      ZONEMAP.put("GMT", "UTC");
      ZONEMAP.put("America/Danmarkshavn", "UTC");
      ZONEMAP.put("Europe/London", "GMT Standard Time");
      ZONEMAP.put("Atlantic/Canary", "GMT Standard Time");
      ZONEMAP.put("Atlantic/Faeroe", "GMT Standard Time");
      ZONEMAP.put("Europe/Guernsey", "GMT Standard Time");
      ZONEMAP.put("Europe/Dublin", "GMT Standard Time");
      ZONEMAP.put("Europe/Isle_of_Man", "GMT Standard Time");
      ZONEMAP.put("Europe/Jersey", "GMT Standard Time");
      ZONEMAP.put("Europe/Lisbon", "GMT Standard Time");
      ZONEMAP.put("Atlantic/Madeira", "GMT Standard Time");
      ZONEMAP.put("Atlantic/Reykjavik", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Ouagadougou", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Abidjan", "Greenwich Standard Time");
      ZONEMAP.put("Africa/El_Aaiun", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Accra", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Banjul", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Conakry", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Bissau", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Monrovia", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Bamako", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Nouakchott", "Greenwich Standard Time");
      ZONEMAP.put("Atlantic/St_Helena", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Freetown", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Dakar", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Sao_Tome", "Greenwich Standard Time");
      ZONEMAP.put("Africa/Lome", "Greenwich Standard Time");
      ZONEMAP.put("Europe/Berlin", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Andorra", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Vienna", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Zurich", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Gibraltar", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Rome", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Vaduz", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Luxembourg", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Monaco", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Malta", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Amsterdam", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Oslo", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Stockholm", "W. Europe Standard Time");
      ZONEMAP.put("Arctic/Longyearbyen", "W. Europe Standard Time");
      ZONEMAP.put("Europe/San_Marino", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Vatican", "W. Europe Standard Time");
      ZONEMAP.put("Europe/Budapest", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Tirane", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Prague", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Podgorica", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Ljubljana", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Bratislava", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Belgrade", "Central Europe Standard Time");
      ZONEMAP.put("Europe/Paris", "Romance Standard Time");
      ZONEMAP.put("Europe/Brussels", "Romance Standard Time");
      ZONEMAP.put("Europe/Copenhagen", "Romance Standard Time");
      ZONEMAP.put("Europe/Madrid", "Romance Standard Time");
      ZONEMAP.put("Africa/Ceuta", "Romance Standard Time");
      ZONEMAP.put("Europe/Warsaw", "Central European Standard Time");
      ZONEMAP.put("Europe/Sarajevo", "Central European Standard Time");
      ZONEMAP.put("Europe/Zagreb", "Central European Standard Time");
      ZONEMAP.put("Europe/Skopje", "Central European Standard Time");
      ZONEMAP.put("Africa/Lagos", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Luanda", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Porto-Novo", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Kinshasa", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Bangui", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Brazzaville", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Douala", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Algiers", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Libreville", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Malabo", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Niamey", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Ndjamena", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Tunis", "W. Central Africa Standard Time");
      ZONEMAP.put("GMT-1:00", "W. Central Africa Standard Time");
      ZONEMAP.put("Africa/Windhoek", "Namibia Standard Time");
      ZONEMAP.put("Asia/Amman", "Jordan Standard Time");
      ZONEMAP.put("Europe/Bucharest", "GTB Standard Time");
      ZONEMAP.put("Europe/Athens", "GTB Standard Time");
      ZONEMAP.put("Europe/Chisinau", "GTB Standard Time");
      ZONEMAP.put("Asia/Beirut", "Middle East Standard Time");
      ZONEMAP.put("Africa/Cairo", "Egypt Standard Time");
      ZONEMAP.put("Asia/Gaza", "Egypt Standard Time");
      ZONEMAP.put("Asia/Hebron", "Egypt Standard Time");
      ZONEMAP.put("Asia/Damascus", "Syria Standard Time");
      ZONEMAP.put("Africa/Johannesburg", "South Africa Standard Time");
      ZONEMAP.put("Africa/Bujumbura", "South Africa Standard Time");
      ZONEMAP.put("Africa/Gaborone", "South Africa Standard Time");
      ZONEMAP.put("Africa/Lubumbashi", "South Africa Standard Time");
      ZONEMAP.put("Africa/Maseru", "South Africa Standard Time");
      ZONEMAP.put("Africa/Tripoli", "South Africa Standard Time");
      ZONEMAP.put("Africa/Blantyre", "South Africa Standard Time");
      ZONEMAP.put("Africa/Maputo", "South Africa Standard Time");
      ZONEMAP.put("Africa/Kigali", "South Africa Standard Time");
      ZONEMAP.put("Africa/Mbabane", "South Africa Standard Time");
      ZONEMAP.put("Africa/Lusaka", "South Africa Standard Time");
      ZONEMAP.put("Africa/Harare", "South Africa Standard Time");
      ZONEMAP.put("GMT-02:00", "South Africa Standard Time");
      ZONEMAP.put("Europe/Mariehamn", "FLE Standard Time");
      ZONEMAP.put("Europe/Sofia", "FLE Standard Time");
      ZONEMAP.put("Europe/Tallinn", "FLE Standard Time");
      ZONEMAP.put("Europe/Helsinki", "FLE Standard Time");
      ZONEMAP.put("Europe/Vilnius", "FLE Standard Time");
      ZONEMAP.put("Europe/Riga", "FLE Standard Time");
      ZONEMAP.put("Europe/Kiev", "FLE Standard Time");
      ZONEMAP.put("Europe/Simferopol", "FLE Standard Time");
      ZONEMAP.put("Europe/Uzhgorod", "FLE Standard Time");
      ZONEMAP.put("Europe/Zaporozhye", "FLE Standard Time");
      ZONEMAP.put("Europe/Istanbul", "Turkey Standard Time");
      ZONEMAP.put("Asia/Jerusalem", "Israel Standard Time");
      ZONEMAP.put("Asia/Nicosia", "E. Europe Standard Time");
      ZONEMAP.put("Asia/Baghdad", "Arabic Standard Time");
      ZONEMAP.put("Europe/Kaliningrad", "Kaliningrad Standard Time");
      ZONEMAP.put("Europe/Minsk", "Kaliningrad Standard Time");
      ZONEMAP.put("Asia/Riyadh", "Arab Standard Time");
      ZONEMAP.put("Asia/Bahrain", "Arab Standard Time");
      ZONEMAP.put("Asia/Kuwait", "Arab Standard Time");
      ZONEMAP.put("Asia/Qatar", "Arab Standard Time");
      ZONEMAP.put("Asia/Aden", "Arab Standard Time");
      ZONEMAP.put("Africa/Nairobi", "E. Africa Standard Time");
      ZONEMAP.put("Antarctica/Syowa", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Djibouti", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Asmera", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Addis_Ababa", "E. Africa Standard Time");
      ZONEMAP.put("Indian/Comoro", "E. Africa Standard Time");
      ZONEMAP.put("Indian/Antananarivo", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Khartoum", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Mogadishu", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Juba", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Dar_es_Salaam", "E. Africa Standard Time");
      ZONEMAP.put("Africa/Kampala", "E. Africa Standard Time");
      ZONEMAP.put("Indian/Mayotte", "E. Africa Standard Time");
      ZONEMAP.put("GMT-3:00", "E. Africa Standard Time");
      ZONEMAP.put("Asia/Tehran", "Iran Standard Time");
      ZONEMAP.put("Asia/Dubai", "Arabian Standard Time");
      ZONEMAP.put("Asia/Muscat", "Arabian Standard Time");
      ZONEMAP.put("GMT-4:00", "Arabian Standard Time");
      ZONEMAP.put("Asia/Baku", "Azerbaijan Standard Time");
      ZONEMAP.put("Europe/Moscow", "Russian Standard Time");
      ZONEMAP.put("Europe/Samara", "Russian Standard Time");
      ZONEMAP.put("Europe/Volgograd", "Russian Standard Time");
      ZONEMAP.put("Indian/Mauritius", "Mauritius Standard Time");
      ZONEMAP.put("Indian/Reunion", "Mauritius Standard Time");
      ZONEMAP.put("Indian/Mahe", "Mauritius Standard Time");
      ZONEMAP.put("Asia/Tbilisi", "Georgian Standard Time");
      ZONEMAP.put("Asia/Yerevan", "Caucasus Standard Time");
      ZONEMAP.put("Asia/Kabul", "Afghanistan Standard Time");
      ZONEMAP.put("Asia/Karachi", "Pakistan Standard Time");
      ZONEMAP.put("Antarctica/Mawson", "West Asia Standard Time");
      ZONEMAP.put("Asia/Oral", "West Asia Standard Time");
      ZONEMAP.put("Asia/Aqtau", "West Asia Standard Time");
      ZONEMAP.put("Asia/Aqtobe", "West Asia Standard Time");
      ZONEMAP.put("Indian/Maldives", "West Asia Standard Time");
      ZONEMAP.put("Indian/Kerguelen", "West Asia Standard Time");
      ZONEMAP.put("Asia/Dushanbe", "West Asia Standard Time");
      ZONEMAP.put("Asia/Ashgabat", "West Asia Standard Time");
      ZONEMAP.put("Asia/Tashkent", "West Asia Standard Time");
      ZONEMAP.put("Asia/Samarkand", "West Asia Standard Time");
      ZONEMAP.put("GMT-5:00", "West Asia Standard Time");
      // Both spellings of this Indian zone are keys, so either ID that the JVM reports resolves to
      // "India Standard Time". Spellings that have no entry here fall back to the raw ID.
      ZONEMAP.put("Asia/Calcutta", "India Standard Time");
      ZONEMAP.put("Asia/Kolkata", "India Standard Time");
      ZONEMAP.put("Asia/Colombo", "Sri Lanka Standard Time");
      ZONEMAP.put("Asia/Katmandu", "Nepal Standard Time");
      ZONEMAP.put("Asia/Almaty", "Central Asia Standard Time");
      ZONEMAP.put("Antarctica/Vostok", "Central Asia Standard Time");
      ZONEMAP.put("Indian/Chagos", "Central Asia Standard Time");
      ZONEMAP.put("Asia/Bishkek", "Central Asia Standard Time");
      ZONEMAP.put("Asia/Qyzylorda", "Central Asia Standard Time");
      ZONEMAP.put("GMT-6:00", "Central Asia Standard Time");
      ZONEMAP.put("Asia/Dhaka", "Bangladesh Standard Time");
      ZONEMAP.put("Asia/Thimphu", "Bangladesh Standard Time");
      ZONEMAP.put("Asia/Yekaterinburg", "Ekaterinburg Standard Time");
      ZONEMAP.put("Asia/Rangoon", "Myanmar Standard Time");
      ZONEMAP.put("Indian/Cocos", "Myanmar Standard Time");
      ZONEMAP.put("Asia/Bangkok", "SE Asia Standard Time");
      ZONEMAP.put("Antarctica/Davis", "SE Asia Standard Time");
      ZONEMAP.put("Indian/Christmas", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Pontianak", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Jakarta", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Phnom_Penh", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Vientiane", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Hovd", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Saigon", "SE Asia Standard Time");
      ZONEMAP.put("GMT-7:00", "SE Asia Standard Time");
      ZONEMAP.put("Asia/Novosibirsk", "N. Central Asia Standard Time");
      ZONEMAP.put("Asia/Novokuznetsk", "N. Central Asia Standard Time");
      ZONEMAP.put("Asia/Omsk", "N. Central Asia Standard Time");
      ZONEMAP.put("Asia/Shanghai", "China Standard Time");
      ZONEMAP.put("Asia/Chongqing", "China Standard Time");
      ZONEMAP.put("Asia/Harbin", "China Standard Time");
      ZONEMAP.put("Asia/Kashgar", "China Standard Time");
      ZONEMAP.put("Asia/Urumqi", "China Standard Time");
      ZONEMAP.put("Asia/Hong_Kong", "China Standard Time");
      ZONEMAP.put("Asia/Macau", "China Standard Time");
      ZONEMAP.put("Asia/Krasnoyarsk", "North Asia Standard Time");
      ZONEMAP.put("Asia/Singapore", "Singapore Standard Time");
      ZONEMAP.put("Asia/Brunei", "Singapore Standard Time");
      ZONEMAP.put("Asia/Makassar", "Singapore Standard Time");
      ZONEMAP.put("Asia/Kuala_Lumpur", "Singapore Standard Time");
      ZONEMAP.put("Asia/Kuching", "Singapore Standard Time");
      ZONEMAP.put("Asia/Manila", "Singapore Standard Time");
      ZONEMAP.put("GMT-8:00", "Singapore Standard Time");
      ZONEMAP.put("Australia/Perth", "W. Australia Standard Time");
      ZONEMAP.put("Antarctica/Casey", "W. Australia Standard Time");
      ZONEMAP.put("Asia/Taipei", "Taipei Standard Time");
      ZONEMAP.put("Asia/Ulaanbaatar", "Ulaanbaatar Standard Time");
      ZONEMAP.put("Asia/Choibalsan", "Ulaanbaatar Standard Time");
      ZONEMAP.put("Asia/Irkutsk", "North Asia East Standard Time");
      ZONEMAP.put("Asia/Tokyo", "Tokyo Standard Time");
      ZONEMAP.put("Asia/Jayapura", "Tokyo Standard Time");
      ZONEMAP.put("Pacific/Palau", "Tokyo Standard Time");
      ZONEMAP.put("Asia/Dili", "Tokyo Standard Time");
      ZONEMAP.put("GMT-9:00", "Tokyo Standard Time");
      ZONEMAP.put("Asia/Seoul", "Korea Standard Time");
      ZONEMAP.put("Asia/Pyongyang", "Korea Standard Time");
      ZONEMAP.put("Australia/Adelaide", "Cen. Australia Standard Time");
      ZONEMAP.put("Australia/Broken_Hill", "Cen. Australia Standard Time");
      ZONEMAP.put("Australia/Darwin", "AUS Central Standard Time");
      ZONEMAP.put("Australia/Brisbane", "E. Australia Standard Time");
      ZONEMAP.put("Australia/Lindeman", "E. Australia Standard Time");
      ZONEMAP.put("Australia/Sydney", "AUS Eastern Standard Time");
      ZONEMAP.put("Australia/Melbourne", "AUS Eastern Standard Time");
      ZONEMAP.put("Pacific/Port_Moresby", "West Pacific Standard Time");
      ZONEMAP.put("Antarctica/DumontDUrville", "West Pacific Standard Time");
      ZONEMAP.put("Pacific/Truk", "West Pacific Standard Time");
      ZONEMAP.put("Pacific/Guam", "West Pacific Standard Time");
      ZONEMAP.put("Pacific/Saipan", "West Pacific Standard Time");
      ZONEMAP.put("GMT-10:00", "West Pacific Standard Time");
      ZONEMAP.put("Australia/Hobart", "Tasmania Standard Time");
      ZONEMAP.put("Australia/Currie", "Tasmania Standard Time");
      ZONEMAP.put("Asia/Yakutsk", "Yakutsk Standard Time");
      ZONEMAP.put("Pacific/Guadalcanal", "Central Pacific Standard Time");
      ZONEMAP.put("Antarctica/Macquarie", "Central Pacific Standard Time");
      ZONEMAP.put("Pacific/Ponape", "Central Pacific Standard Time");
      ZONEMAP.put("Pacific/Kosrae", "Central Pacific Standard Time");
      ZONEMAP.put("Pacific/Noumea", "Central Pacific Standard Time");
      ZONEMAP.put("Pacific/Efate", "Central Pacific Standard Time");
      ZONEMAP.put("GMT-11:00", "Central Pacific Standard Time");
      ZONEMAP.put("Asia/Vladivostok", "Vladivostok Standard Time");
      ZONEMAP.put("Asia/Sakhalin", "Vladivostok Standard Time");
      ZONEMAP.put("Pacific/Auckland", "New Zealand Standard Time");
      ZONEMAP.put("Antarctica/South_Pole", "New Zealand Standard Time");
      ZONEMAP.put("Antarctica/McMurdo", "New Zealand Standard Time");
      // The custom "GMT-12:00" key and the Pacific atoll IDs after it all resolve to the name
      // "UTC+12".
      ZONEMAP.put("GMT-12:00", "UTC+12");
      ZONEMAP.put("Pacific/Tarawa", "UTC+12");
      ZONEMAP.put("Pacific/Majuro", "UTC+12");
      ZONEMAP.put("Pacific/Kwajalein", "UTC+12");
      ZONEMAP.put("Pacific/Nauru", "UTC+12");
      ZONEMAP.put("Pacific/Funafuti", "UTC+12");
      ZONEMAP.put("Pacific/Wake", "UTC+12");
      ZONEMAP.put("Pacific/Wallis", "UTC+12");
      ZONEMAP.put("Pacific/Fiji", "Fiji Standard Time");
      ZONEMAP.put("Asia/Magadan", "Magadan Standard Time");
      ZONEMAP.put("Asia/Anadyr", "Magadan Standard Time");
      ZONEMAP.put("Asia/Kamchatka", "Magadan Standard Time");
      ZONEMAP.put("Pacific/Tongatapu", "Tonga Standard Time");
      ZONEMAP.put("Pacific/Enderbury", "Tonga Standard Time");
      ZONEMAP.put("GMT-13:00", "Tonga Standard Time");
      ZONEMAP.put("Pacific/Apia", "Samoa Standard Time");
      ZONEMAP.put("Pacific/Midway", "Samoa Standard Time");
   }

   public TimeZoneCap() {
      // gID is set first because getID returns it and getBytes writes it at offset 2. Both read
      // this field directly and do not recompute it.
      this.gID = Capability.CAPABILITY_TIME_ZONE;
      // Calendar.getInstance uses the JVM default time zone and the current instant. The locale
      // argument only picks calendar conventions, not offsets, so ZONE_OFFSET and DST_OFFSET below
      // describe the host zone as of now. Example: America/New_York has ZONE_OFFSET -18,000,000
      // ms, so bias = -(-18,000,000 / 60,000) = 300. Europe/Berlin has +3,600,000 ms, giving -60.
      Calendar cal = Calendar.getInstance(Locale.ENGLISH);
      // bias is in minutes, negated zone offset
      this.bias = -(cal.get(Calendar.ZONE_OFFSET) / 60000);
      // The DST offset is in milliseconds. It is 0 when daylight saving is not in effect at this
      // moment.
      this.dstOffset = cal.get(Calendar.DST_OFFSET);
      // Only a positive DST offset selects daylight mode. Example: New York in July has DST_OFFSET
      // 3,600,000, so the mode becomes 2 and bias goes from 300 to 300 - 60 = 240. In January the
      // DST offset is 0, so the mode is 1 and bias stays 300. Berlin in summer goes from -60 to
      // -120.
      if(this.dstOffset > 0) {
         this.operatingMode = TIME_ZONE_MODE_DAYLIGHT;
         // Integer division truncates toward zero. A whole-hour shift of 3,600,000 ms subtracts
         // exactly 60, and a half-hour shift of 1,800,000 ms subtracts 30. dstOffset itself is
         // left in milliseconds for getBytes.
         this.bias -= this.dstOffset / 60000;
      } else {
         // A DST offset of zero, or a negative one, lands here. bias then keeps only the raw
         // offset computed above, and dstOffset keeps whatever Calendar returned.
         this.operatingMode = TIME_ZONE_MODE_STANDARD;
      }

      // The lookup is an exact match on the Java ID. "Europe/Paris" yields "Romance Standard
      // Time", while an ID that is not a key yields null and triggers the fallback below.
      this.timeZoneName = ZONEMAP.get(cal.getTimeZone().getID());
      // Fallback sends the Java ID itself as the name. For example, a default zone of "Etc/UTC"
      // has no entry and is transmitted as "Etc/UTC", whose length then sets the size of getBytes'
      // array.
      if(this.timeZoneName == null) {
         this.timeZoneName = cal.getTimeZone().getID();
      }

   }

   @Override
   public boolean equals(Capability cap) {
      boolean result = false;
      // A null argument or any other Capability subclass fails instanceof, so the result stays
      // false.
      if(cap instanceof TimeZoneCap) {
         TimeZoneCap timeZoneCap = (TimeZoneCap)cap;
         // The zone name and dstOffset are ignored. Berlin and Paris in summer both have bias -120
         // and mode 2, so their instances compare equal despite the names "W. Europe Standard
         // Time" and "Romance Standard Time". The same zone built once before and once after a DST
         // switch compares unequal.
         result = timeZoneCap.bias == this.bias && timeZoneCap.operatingMode == this.operatingMode;
      }

      return result;
   }

   @Override
   public byte[] getBytes() {
      // The fixed block plus two bytes for each of (length + 1) UTF-16 units. Example: "Eastern
      // Standard Time" has 21 chars, so totalSize = 64 + 22 * 2 = 108. The extra unit covers the
      // two-byte flag at offset 64, and the 21 chars then fill offsets 66 to 107 exactly.
      int totalSize = SIZE + (this.timeZoneName.length() + 1) * 2;
      // Java zero-fills new arrays, so every byte that is not written below reads as 0 in the
      // output, including offsets 18 to 35 and 42 to 59.
      byte[] bytes = new byte[totalSize];
      // The total length, name included, goes in the first int16. It differs from size(), which
      // reports only the fixed 64.
      LittleEndianCodec.writeInt16At(bytes, 0, totalSize);
      // The capability ID comes from gID as set by the constructor, not from getID(). A subclass
      // that overrides getID still writes the field value here.
      LittleEndianCodec.writeInt16At(bytes, 2, this.gID);
      LittleEndianCodec.writeInt32At(bytes, 4, VERSION);
      // Mode and bias are read at call time, so a subclass that changes these protected fields
      // before serializing sends the changed values.
      LittleEndianCodec.writeInt32At(bytes, 8, this.operatingMode);
      LittleEndianCodec.writeInt32At(bytes, 12, this.bias);
      // The int16 at offset 16 is the constant 66 for every instance, whatever the length of the
      // name.
      LittleEndianCodec.writeInt16At(bytes, 16, 66);
      // These two writes store zeros over bytes that the fresh array already holds as zero, so
      // they leave the output unchanged.
      LittleEndianCodec.writeInt32At(bytes, 36, 0);
      LittleEndianCodec.writeInt16At(bytes, 40, 0);
      // dstOffset is written in milliseconds, as Calendar gave it. In daylight mode with a
      // one-hour shift this is 3,600,000, whereas bias at offset 12 is in minutes.
      LittleEndianCodec.writeInt32At(bytes, 60, this.dstOffset);
      // The UNICODE flag, just ahead of the UTF-16 name.
      LittleEndianCodec.writeInt16At(bytes, 64, UNICODE);
      // The name starts two bytes after the flag. With two bytes per char its end falls exactly at
      // totalSize, so any change to the string written here must also change the size computation
      // above.
      Utf16Bytes.writeString(bytes, 66, this.timeZoneName);
      return bytes;
   }

   @Override
   public int getID() {
      // Returns the value the constructor stored in gID. The same value appears at offset 2 of
      // getBytes' output.
      return this.gID;
   }

   @Override
   public Capability negotiate(Capability cap) {
      // This throws for any argument, null included. Any caller that runs negotiation over a set
      // of capabilities must handle this exception or skip this capability, which is otherwise
      // used only as built by the constructor.
      throw new IllegalArgumentException("Cannot negotiate TimeZone capability");
   }

   @Override
   public int size() {
      // The fixed 64-byte block length, the same for every instance. getBytes returns SIZE + (name
      // length + 1) * 2 bytes, so for "Eastern Standard Time" the array is 108 bytes while this
      // returns 64.
      return SIZE;
   }
}
