/*
 * Data record for one listing: contact, location, category, price, dates, image keys, counters and
 * status. toString shows the Title.
 */
package com.sydalia.www.Classes;

public class Kala {
    public enum KalaStatusList {
        Undefined,
        Progress,
        Editted,
        Confirmed,
        NotConfirmed,
        UserCanceled,
        Sold
    }

    public int ID = 0;
    public String Title = "";
    public String Name = "";
    public String Telephone = "";
    public String Mobile = "";
    public int State = 0;
    public int City = 0;
    public String Address = "";
    public int Mahdodeh = 0;
    public int Category = 0;
    public String Description = "";
    /**
     * KalaAdapter shows -1 as a negotiable price. Any other value is displayed through PriceTitle
     * instead.
     */
    public int Price = 0;
    public String InsertDateTime = "";
    /**
     * Unlike the other strings, Expiration defaults to null.
     */
    public String Expiration = null;
    public String UpdateDateTime = "";
    public String Email = "";
    public boolean Special = false;
    public boolean ForceSpecial = false;
    public boolean HasImage = false;
    /**
     * KalaAdapter reads only the first of these three keys, and an empty string there means the
     * listing has no image.
     */
    public String[] ImageList = {"", "", ""};
    public String FarsiInsertDateTime = "";
    public String MahdodehTitle = "";
    public int ClickedByUserCount = 0;
    public int OfferedByOperatorCount = 0;
    public String StateTitle = "";
    public String CityTitle = "";
    public int OfferedBySMSCount = 0;
    public String PriceTitle = "";
    /**
     * Stores the enum ordinal, so the default is 1 (Progress). Reordering KalaStatusList changes
     * what stored numbers mean.
     */
    public int Status = KalaStatusList.Progress.ordinal();
    public String MetaKeywords = "";

    public boolean RequestSpecialByUser = false;

    public String toString() {
        return Title;
    }

}
