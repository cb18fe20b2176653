/*
 * Holds static lookup data for a token codec, plus a date formatter. A code carries its table
 * number in bits 8 to 15 and its slot in the low six bits, offset by 5. getValueType, getCodeTable
 * and getNamespace all split codes that way. Per-table byte arrays give each code's value type,
 * and a two-way table joins names and codes. formatDate turns a Calendar into display text. The
 * static blocks fill every table when the class loads, before any lookup can run.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class ValueCodec
{
  /**
   * Read only through getNamespace, which picks an entry with (token & 0x3f) - 5.
   */
  private static final String[] xmlnsNamespaces = { "xmlns=http://www.wireless-village.org/CSP",
      "xmlns=http://www.wireless-village.org/PA", "xmlns=http://www.wireless-village.org/TRC",
      "xmlns=http://www.openmobilealliance.org/DTD/WV-CSP", "xmlns=http://www.openmobilealliance.org/DTD/WV-PA",
      "xmlns=http://www.openmobilealliance.org/DTD/WV-TRC", };

  /**
   * Indexed by bits 8 to 15 of a code. Slot 8 holds no table, so getValueType must not be given
   * codes of table 8.
   */
  private static final byte[][] codeTables = new byte[12][];
  /**
   * The tables differ in length, and the slot (code & 0x3f) - 5 must stay below the length of its
   * table. For example, table 11 parses to 4 entries, so only low bits 5 to 8 are valid there.
   */
  static
  {
    codeTables[0] = parseBytes("1,5,5,4,5,5,3,4,4,4,3,4,4,4,5,5,5,4,5,1,0,0,4,4,4,4,5,5,1,5,5,4,5,1,5,5,5,5,5,5,5,5,4,4,5,5,5,5,4,4,4,5,5,4,5,3,4,");

    codeTables[1] = parseBytes("5,1,0,5,5,5,1,5,5,0,4,5,5,5,5,4,4,5,5,4,5,5,5,3,5,5,5,4,4,5,4,4,3,4,3,3,5,5,5,5,5,5,5,4,5,3,4,1,0,1,5,5,5,5,4,5,4,4,4,");
    
    codeTables[2] = parseBytes("0,5,0,0,0,0,0,5,0,0,0,0,5,0,0,0,0,0,0,0,0,0,0,0,0,0,5,0,0,5,5,5,5,0,5,0,0,5,5,0,5,5,5,5,0,0,0,5,5,0,0,0,0,0,0,5,");

    codeTables[3] = parseBytes("3,3,4,4,1,4,4,3,3,3,4,4,4,3,3,");

    codeTables[4] = parseBytes("0,5,5,5,5,4,0,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,");

    codeTables[5] = parseBytes("4,5,5,5,4,4,4,4,5,4,4,4,5,5,5,4,4,4,4,4,4,4,5,4,4,4,4,4,5,5,4,5,4,4,4,5,5,5,5,4,5,5,4,4,4,4,4,4,4,");

    codeTables[6] = parseBytes("5,5,4,1,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,4,");

    codeTables[7] = parseBytes("5,5,5,5,5,5,5,5,5,5,5,1,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,1,1,0,5,5,5,5,5,5,5,5,");

    codeTables[8] = null;

    codeTables[9] = parseBytes("0,0,5,0,0,0,4,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,5,4,5,0,0,4,0,0,0,4,0,0,0,0,5,4,5,5,5,0,4,0,0,4,5,0,0,0,0,1,0,0,0,0,0,0,0,");

    codeTables[10] = parseBytes("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,5,5,0,0,0,0,0,0,0,0,0,");

    codeTables[11] = parseBytes("0,0,0,4,");
  }

  /**
   * Sized 120 so the highest registered code, 119, fits. The unregistered codes 49 to 60 and 80 to
   * 90 stay null, so getCodeName returns null for them.
   */
  private static String[] codeNames = new String[120];
  private static Hashtable codeByName = new Hashtable(127);
  static
  {
    register("AccessType", 0);
    register("ActiveUsers", 1);
    register("Admin", 2);
    // applications
    register("application/", 3);
    register("application/vnd.wap.mms-message", 4);
    register("application/x-sms", 5);

    register("AutoJoin", 6);
    register("BASE64", 7);
    register("Closed", 8);
    register("Default", 9);
    register("DisplayName", 10);
    register("F", 11);
    register("G", 12);
    register("GR", 13);
    // schemes
    register("http://", 14);
    register("https://", 15);
    // images
    register("image/", 16);

    register("Inband", 17);
    register("IM", 18);
    register("MaxActiveUsers", 19);
    register("Mod", 20);
    register("Name", 21);
    register("None", 22);
    register("N", 23);
    register("Open", 24);
    register("Outband", 25);
    register("PR", 26);
    register("Private", 27);
    register("PrivateMessaging", 28);
    register("PrivilegeLevel", 29);
    register("Public", 30);
    register("P", 31);
    register("Request", 32);
    register("Response", 33);
    register("Restricted", 34);
    register("ScreenName", 35);
    register("Searchable", 36);
    register("S", 37);
    register("SC", 38);
    // text
    register("text/", 39);
    // text/plain
    register("text/plain", 40);
    // vCalendar
    register("text/x-vCalendar", 41);
    // vCard
    register("text/x-vCard", 42);
    // topic
    register("Topic", 43);
    register("T", 44);
    register("Type", 45);
    register("U", 46);
    register("US", 47);
    register("www.wireless-village.org", 48);

    register("GROUP_ID", 61);
    register("GROUP_NAME", 62);
    register("GROUP_TOPIC", 63);
    register("GROUP_USER_ID_JOINED", 64);
    register("GROUP_USER_ID_OWNER", 65);
    register("HTTP", 66);
    register("SMS", 67);
    register("STCP", 68);
    register("SUDP", 69);
    register("USER_ALIAS", 70);
    register("USER_EMAIL_ADDRESS", 71);
    register("USER_FIRST_NAME", 72);
    register("USER_ID", 73);
    register("USER_LAST_NAME", 74);
    register("USER_MOBILE_NUMBER", 75);
    register("USER_ONLINE_STATUS", 76);
    register("WAPSMS", 77);
    register("WAPUDP", 78);
    register("WSP", 79);
    // predefined objects
    register("ANGRY", 91);
    register("ANXIOUS", 92);
    register("ASHAMED", 93);
    register("AUDIO_CALL", 94);
    register("AVAILABLE", 95);
    register("BORED", 96);
    register("CALL", 97);
    register("CLI", 98);
    register("COMPUTER", 99);
    register("DISCREET", 100);
    register("EMAIL", 101);
    register("EXCITED", 102);
    register("HAPPY", 103);
    // IM is also registered at 18. Hashtable.put replaces that mapping, so getCode("IM") yields
    // 104 while getCodeName(18) still returns IM. SMS likewise maps back to 117, not 67.
    register("IM", 104);
    register("IM_OFFLINE", 105);
    register("IM_ONLINE", 106);
    register("IN_LOVE", 107);
    register("INVINCIBLE", 108);
    register("JEALOUS", 109);
    register("MMS", 110);
    register("MOBILE_PHONE", 111);
    register("NOT_AVAILABLE", 112);
    register("OTHER", 113);
    register("PDA", 114);
    register("SAD", 115);
    register("SLEEPY", 116);
    register("SMS", 117);
    register("VIDEO_CALL", 118);
    register("VIDEO_STREAM", 119);
  }


  /**
   * Parses a sequence of 1-digit decimal numbers, separated by commas, and returns the bytes.
   */
  private static byte[] parseBytes(String input)
  {
    // Each entry takes exactly two characters, a digit and a comma, so "3,3,4," gives 3 bytes. The
    // last entry needs its trailing comma, or it is dropped from the count. Values above 9 cannot
    // be written.
    byte[] result = new byte[input.length()/2];
    for (int i = 0; ;)
    {
      // Parsing happens before the length check, so an empty input throws
      // StringIndexOutOfBoundsException rather than returning an empty array.
      int value = Integer.parseInt(input.substring(i << 1, (i << 1) + 1));
      result[i++] = (byte) value;
      if (i >= result.length) break;
    }
    return result;
  }

  /**
   * Return the value type of a code, looked up in its code table.
   */
  static byte getValueType(int code)
  {
    // -1 is what getCode returns for an unknown name; it gets type 4 without touching any table.
    if (code == -1) return 4;
    // Bits 6 and 7 are dropped by the 0x3f mask. For example, code 0x0107 selects table 1, slot 7
    // - 5 = 2, which holds 0.
    return codeTables[(code >> 8) & 0xff][(code & 0x3f) - 5];
  }

  /**
   * Return the number (ordinal) of a code table in a list of all code tables supported by the codec.
   */
  static final int getCodeTable(int code)
  {
    // Uses the same table index that getValueType reads.
    return (code >> 8) & 0xff;
  }

  /**
   * Return the XML namespace attribute for a given attribute token.
   */
  static String getNamespace(int token)
  {
    // Uses the same low-six-bits-minus-5 indexing, so (token & 0x3f) must be 5 to 10 for the
    // six entries.
    return xmlnsNamespaces[(token & 0x3f) - 5];
  }

  static String getCodeName(int code)
  {
    // Throws ArrayIndexOutOfBoundsException for a negative code or one of 120 or more, including
    // the -1 that getCode returns for unknown names.
    return codeNames[code];
  }

  static int getCode(String codeName)
  {
    Integer code = (Integer)codeByName.get(codeName);
    if (code == null) return -1;
    return code.intValue();
  }

  private static void register(String codeName, int code)
  {
    codeNames[code] = codeName;
    codeByName.put(codeName, new Integer(code));
  }

  public static String formatDate(Calendar calendar)
  {
    // Adds 2 * 3600 * 1000 = 7,200,000 ms and writes the result back with setTime, so the caller's
    // Calendar is shifted by two hours too.
    Date date = calendar.getTime();
    date.setTime(date.getTime() + 2 * 3600L * 1000L);
    calendar.setTime(date);

    int dd = calendar.get(Calendar.DATE); // day
    int mo = calendar.get(Calendar.MONTH) + 1; // month
    int year = calendar.get(Calendar.YEAR); // year
    int hh = calendar.get(Calendar.HOUR_OF_DAY); // hour
    int mm =  calendar.get(Calendar.MINUTE); // minute

    int separator = '/';
    boolean mm_dd_yy = false;
    boolean amPmTimeDivision = false;
    String amPmTime = null;

    StringBuffer buf = new StringBuffer();

    // Both sides are the same literal, so this branch is the one taken. Hour comes from HOUR,
    // which runs 0 to 11, and the date part is skipped. For example, 15:07 prints "03:07 PM", and
    // 12:05 prints "00:05 PM".
    if("hh:mm_am/pm".equals("hh:mm_am/pm") )
    {
      hh = calendar.get(Calendar.HOUR);
      amPmTimeDivision = true;
      amPmTime = (calendar.get(Calendar.AM_PM) == Calendar.AM)? "AM" : "PM";
    }
    else if("hh:mm_am/pm".equals( "mm/dd/yy_hh:mm" ))
    {
      mm_dd_yy = true;
    }
    else if("hh:mm_am/pm".equals("dd-mon-yy_hh:mm_am/pm"))
    {
      hh = calendar.get(Calendar.HOUR);
      separator = '-';
      amPmTime = (calendar.get(Calendar.AM_PM) == Calendar.AM)? "AM" : "PM";
    }
    else if("hh:mm_am/pm".equals("Day_dd-mon-yy_hh:mm") )
    {
      separator = '-';
      amPmTimeDivision = false;
      switch(calendar.get(Calendar.DAY_OF_WEEK))
      {
        case Calendar.SUNDAY:
          buf.append("Sunday");
          break;
        case Calendar.MONDAY:
          buf.append("Monday");
          break;
        case Calendar.TUESDAY:
          buf.append("Tuesday");
          break;
        case Calendar.WEDNESDAY:
          buf.append("Wednesday");
          break;
        case Calendar.THURSDAY:
          buf.append("Thursday");
          break;
        case Calendar.FRIDAY:
          buf.append("Friday");
          break;
        case Calendar.SATURDAY:
          buf.append("Saturday");
          break;
      }

      buf.append(' ');
    }


    // The date part is written day first with the chosen separator, or month first with slashes
    // when mm_dd_yy is set. The year is written in full and followed by a space.
    if(!amPmTimeDivision)
    {
      if(mm_dd_yy)
      {
        if(mo<10) buf.append('0');
        buf.append(mo).append('/');
        if(dd<10) buf.append('0');
        buf.append(dd).append('/');
      }
      else
      {
        if(dd<10) buf.append('0');
        // The separator is held as an int and cast back to char, because append(int) would print
        // its digits instead of the character.
        buf.append(dd).append((char)separator);
        if(mo<10) buf.append('0');
        buf.append(mo).append((char)separator);
      }
      if(year<10) buf.append('0');
      buf.append(year).append(' ');
    }

    // Hour and minute are zero-padded to two digits, so 9:05 becomes "09:05".
    if(hh<10) buf.append('0');
    buf.append(hh).append(':');
    if(mm<10) buf.append('0');
    buf.append(mm);

    // amPmTime is only set by the 12-hour branches, so 24-hour output ends right after the
    // minutes.
    if(amPmTime != null)
      buf.append(' ').append(amPmTime);

    return buf.toString();
  }
}
