/*
 * Keeps a hardcoded list of states, each with an integer ID and a name, in one static list shared
 * by every lookup. Both Load methods fill it on first use. Load4Menu fills it too but puts state 8
 * first, so whichever method runs first on the empty list decides whether that extra entry is
 * there for all later callers.
 */
package com.sydalia.www.Classes;

import java.util.ArrayList;
import java.util.List;

public class IranState {
    static List<IranState> iranStateList = new ArrayList<IranState>();

    public int ID = 0;
    public String Name = "";

    public String toString() {
        return Name;
    }

    public static IranState Load(int iranSateID){
        IranState selectedIranState = new IranState();

        if (iranStateList.size() < 1){
            LoadData();
        }

        for (IranState state : iranStateList) {
            if (state.ID == iranSateID){
                selectedIranState = state;
                break;
            }
        }

        // Unknown IDs return a fresh IranState with ID 0 and an empty Name rather than null.
        return selectedIranState;
    }

    public static List<IranState> Load(){
        if (iranStateList.size() < 1){
            LoadData();
        }

        return iranStateList;
    }

    public static List<IranState> Load4Menu(){
        if (iranStateList.size() < 1){
            iranStateList.clear();

            // LoadData adds state 8 again, so the menu list has 32 entries, with state 8 at index
            // 0 and again at index 8.
            AddState(8, "تهران");
            LoadData();
        }

        return iranStateList;
    }

    /**
     * List order does not follow ID: IDs 24 to 30 come before 20 to 23. Never use an ID as a list
     * index.
     */
    private static void LoadData(){
        AddState(1, "آذربایجان شرقی");
        AddState(2, "آذربایجان غربی");
        AddState(3, "اردبیل");
        AddState(4, "اصفهان");
        AddState(5, "البرز");
        AddState(6, "ایلام");
        AddState(7, "بوشهر");
        AddState(8, "تهران");
        AddState(9, "چهار محال و بختیاری");
        AddState(10, "خراسان جنوبی");
        AddState(11, "خراسان رضوی");
        AddState(12, "خراسان شمالی");
        AddState(13, "خوزستان");
        AddState(14, "زنجان");
        AddState(15, "سمنان");
        AddState(16, "سیستان و بلوچستان");
        AddState(17, "فارس");
        AddState(18, "قزوین");
        AddState(19, "قم");
        AddState(24, "گلستان");
        AddState(25, "گیلان");
        AddState(26, "لرستان");
        AddState(27, "مازندران");
        AddState(28, "مرکزی");
        AddState(29, "هرمزگان");
        AddState(30, "همدان");
        AddState(20, "کردستان");
        AddState(21, "کرمان");
        AddState(22, "کرمانشاه");
        AddState(23, "کهگیلویه و بویر احمد");
        AddState(31, "یزد");
    }

    private static void AddState(int id, String Title){
        IranState state = new IranState();
        state.ID = id;
        state.Name = Title;

        iranStateList.add(state);
    }
}
