/*
 * Turns event start and end times into short display ranges, and reads an expo's start and end
 * from the local database. getTimeString parses the EventBean strings as "yyyy-MM-dd HH:mm:ss"
 * and, by DeviceInfo.language, passes both dates to the Chinese or English range builder. Each
 * builder formats the two dates the same way, and when they share a day of month it shows only the
 * clock time for the end. getExpoDays relies on getStartDate and getEndDate, which need the
 * Context given to the one-argument constructor.
 */
package cn.net.belmerix.expo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.net.belmerix.expo.db.EventBean;
import cn.net.belmerix.expo.db.MyDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTool {
    Context context;
    final String TAG ="DateTool";

    /**
     * Leaves context null, so this instance suits only the formatting methods; the database
     * lookups need a Context.
     */
    public DateTool(){}
    public DateTool(Context context){
        this.context = context;
    }
    public String getTimeString(EventBean eventBean){
        String timeString ="";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        // If either string fails to parse, the trace is printed and the empty string is returned.
        try {
            startDate = dateFormat.parse(eventBean.getStartTime());
            endDate = dateFormat.parse(eventBean.getEndTime());
            if(DeviceInfo.language.equals("chinese")){
                timeString = getChineseDateRange(startDate,endDate);
            }else {
                timeString = getEnglishDateRange(startDate,endDate);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeString;
    }

    private String getEnglishDateRange(Date startDate, Date endDate) {
        String startString = getEnglishDateString(startDate);
        String endString = getEnglishDateString(endDate);
        // Equal formatted strings give a single date with no range. For an English start at 9:00
        // and an end at 17:30 on the same day, start is the date followed by "9:00 ", end
        // collapses to "17:30 ", and the result is the start string, then "—17:30 ".
        if(!startString.equals(endString)){

            // Only the day of month is compared, so two dates in different months with the same
            // day number also get the short end time.
            if(startDate.getDate() == endDate.getDate()){//同一天
                endString = getHourString(endDate);
            }
            String dateString = startString + "—"+endString ;
            startString =dateString;
        }
        return startString;
    }

    private String getChineseDateRange(Date startDate, Date endDate) {
        String startString = getChineseDateString(startDate);
        String endString = getChineseDateString(endDate);
        if(!startString.equals(endString)){

            if(startDate.getDate() == endDate.getDate()){//同一天
                endString = getHourString(endDate);
            }
           // The Chinese range puts a space after the dash; the English one does not.
           String dateString = startString + "— "+endString ;
            startString = dateString;

        }
        return startString;
    }

    private String getChineseDateString(Date date){
        String timeString = "";
        String minuteString = "";
        int month = date.getMonth()+1;
        int day = date.getDate();
        // Hour 0 drops the time entirely, even when minutes are set, so midnight and 0:30 both
        // show only the date. Minutes are padded to two digits and followed by a space, but the
        // hour is not padded: 9:05 gives "9:05 ". The other two formatters follow the same rule.
        if(date.getHours() !=0){
            timeString = date.getHours()+":";

            if(date.getMinutes()==0){
                minuteString = "00 ";
            }
            else if(date.getMinutes()<10){
                minuteString = "0"+date.getMinutes()+" ";
            }else{
                minuteString = date.getMinutes()+" ";
            }
        }
        String dateString = month+"月"+day+"日"+timeString+minuteString;

        return dateString;
    }
    /**
     * Applies the same time rule without the date part; an end time in hour 0 yields "", so the
     * range ends with the dash.
     */
    private String getHourString(Date date){
        String timeString = "";
        String minuteString = "";
        if(date.getHours() !=0){
            timeString = date.getHours()+":";

            if(date.getMinutes()==0){
                minuteString = "00 ";
            }
            else if(date.getMinutes()<10){
                minuteString = "0"+date.getMinutes()+" ";
            }else{
                minuteString = date.getMinutes()+" ";
            }
        }
       String dateString = timeString+minuteString;

        return dateString;
    }
    private String getEnglishDateString(Date date){
        String [] monthArray = {"Jan","Feb","Mar","Apr","May","June","July","Aug","Sept","Otc","Nov","Dec"};
        String timeString = "";
        String minuteString = "";
        // getMonth is 0-based, which matches array indexes 0 to 11.
        String month = monthArray[date.getMonth()];
        int  day = date.getDate();
        if(date.getHours() !=0){
            timeString = date.getHours()+":";

            if(date.getMinutes()==0){
                minuteString = "00 ";
            }
            else if(date.getMinutes()<10){
                minuteString = "0"+date.getMinutes()+" ";
            }else{
                minuteString = date.getMinutes()+" ";
            }
        }
        String dateString = month+" "+day+" "+timeString+minuteString;
        return dateString;
    }
    /**
     * Reads the "end" column of the expo row; with no row or an unparsable value, the exception is
     * printed and the current time is returned instead.
     */
    public Date getEndDate(int expoID) {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from expo where expoid="+expoID;
        String endString;
        SimpleDateFormat sdf;
        Date endDate = new Date();
        try{
            Cursor cursor = db.rawQuery(sql,null);
            cursor.moveToFirst();
            endString = cursor.getString(cursor.getColumnIndexOrThrow("end"));
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            endDate = sdf.parse(endString);
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return  endDate;
    }
    public Date getStartDate(int expoID) {
        SQLiteDatabase db = MyDatabase.getInstance(context);
        String sql = "select * from expo where expoid="+expoID;
        String startString;
        SimpleDateFormat sdf;
        Date startDate = new Date();
        try{
            Cursor cursor = db.rawQuery(sql,null);
            cursor.moveToFirst();
            startString = cursor.getString(cursor.getColumnIndexOrThrow("start"));
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startDate = sdf.parse(startString);
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return  startDate;
    }
    /**
     * Counts whole days from start to end, truncated by integer division: a 10:00 start and an
     * 18:00 end two days later span 56 hours and give 2. If both lookups fall back to the current
     * time the result is 0, and an end before the start gives a negative count.
     */
    public int getExpoDays(int expoID){
        Date startDate = new Date();
        Date endDate = new Date();
        startDate = getStartDate(expoID);
        endDate = getEndDate(expoID);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(endDate);
        long time2 = cal.getTimeInMillis();
        long between_days=(time2-time1)/(1000*3600*24);
        int days = (int)between_days;
        return days;
    }

}
