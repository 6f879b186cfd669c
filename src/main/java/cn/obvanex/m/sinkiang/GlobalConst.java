/*
 * Holds two static app-wide values: a share-click flag and a list key.
 */
package cn.obvanex.m.sinkiang;

public class GlobalConst {
    public static boolean shareCanClick = false;//禁止产点击
    public static String SELECT_LIST = "select_list";
}
