/*
 * Static, stateless helpers that turn data-point codes, comparison symbols, weekday flags and
 * durations into Chinese display text, plus two string checks. The methods do not depend on each
 * other. Unknown inputs fall back to an empty string or, for symbols, to the word for equals.
 */
package com.evdeza.tuya;

import java.util.regex.Pattern;

/**
 * 涂鸦SDK公共类
 */
public class TuyaSdkCommon {

    /**
     * 判断是否为温度
     * @param dpCode
     * @return
     */
    public static boolean isTemp(String dpCode) {
        // Exact, case-sensitive match, so "Temp" or null gives false.
        return "temp".equals(dpCode);
    }

    /**
     * 获取天气数据名称
     * @param dpCode
     * @return
     */
    public static String getWeatherName(String dpCode) {
        // Codes are matched exactly and case-sensitively. Null or any unlisted code returns an
        // empty string, not null.
        if( "temp".equals(dpCode) ) {
            return "温度";
        }
        else if( "humidity".equals(dpCode) ) {
            return "湿度";
        }
        else if( "condition".equals(dpCode) ) {
            return "天气";
        }
        else if( "pm25".equals(dpCode) ) {
            return "PM2.5";
        }
        else if( "aqi".equals(dpCode) ) {
            return "空气质量";
        }
        else if( "sunsetrise".equals(dpCode) ) {
            return "日落日出";
        }
        return "";
    }

    /**
     * 是否为整数
     * @param value
     * @return
     */
    public static boolean isInteger(String value) {
        // Matches an optional sign followed by any number of digits, so "", "-" and "+" also
        // match. Length is not limited, so a match does not mean the text fits in an int.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(value).matches();
    }

    /**
     * 获取符号
     * @param symbol
     * @return
     */
    public static String getSymbol(String symbol) {
        // Anything other than exactly "<" or ">", including "=" or null, gives the word for
        // equals.
        if( "<".equals(symbol) ) {
            return "小于";
        }
        else if( ">".equals(symbol) ) {
            return "大于";
        }
        return "等于";
    }

    /**
     * 获取周名称
     * @param weeks
     * @return
     */
    public static String getWeekName(String[] weeks) {
        String name = "";
        if( weeks == null || weeks.length == 0 ) {
            return name;
        }
        boolean isSelected = false;
        // Index 0 is Sunday through 6 for Saturday, only the exact string "1" selects a day, and
        // indexes past 6 are ignored. {"0","1","0","0","0","1","0"} gives "周一周五", and all seven
        // days give "每日".
        for( int i = 0; i < weeks.length; i++ ) {
            if( weeks[i].equals("1") ) {
                switch ( i ) {
                    case 0:
                        name += "周日";
                        break;
                    case 1:
                        name += "周一";
                        break;
                    case 2:
                        name += "周二";
                        break;
                    case 3:
                        name += "周三";
                        break;
                    case 4:
                        name += "周四";
                        break;
                    case 5:
                        name += "周五";
                        break;
                    case 6:
                        name += "周六";
                        break;
                }
            }
        }
        isSelected = name.equals("周日周一周二周三周四周五周六");
        if( isSelected ) {
            name = "每日";
        }
        return name;
    }

    /**
     * 格式化时长名称
     * @param minute 分钟数
     * @param second 秒数
     * @return
     */
    public static String formatShowTimeName(int minute, int second) {
        // minute is split into hours and leftover minutes, but second is appended as given with no
        // carry into minutes. For example, (125, 70) gives "2小时5分70秒". Parts that are zero or
        // negative are left out, so (0, 0) returns an empty string.
        int hours = minute / 60;
        int minutes = minute % 60;
        StringBuilder builder = new StringBuilder();
        if( hours > 0 ) {
            builder.append(hours).append("小时");
        }
        if( minutes > 0 ) {
            builder.append(minutes).append("分");
        }
        if( second > 0 ) {
            builder.append(second).append("秒");
        }
        return builder.toString();
    }

}
