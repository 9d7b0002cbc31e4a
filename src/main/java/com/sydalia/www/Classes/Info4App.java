/*
 * Plain data holder for app-wide values: version numbers, three download-path slots, an insert
 * interval and a flag, each with a default.
 */
package com.sydalia.www.Classes;

public class Info4App {
    public int ID = 0;
    public int AppVersion = 0;
    public String AppVersionText = "";
    public int KalaCategoryVersion = 0;
    public String[] AppDownloadPath = {"", "", ""};
    public int CityVersion = 0;
    public int MahdodehVersion = 0;
    public int SpecialKalaInsertInterval = 15;
    public boolean CafeBazaar = true;
}
