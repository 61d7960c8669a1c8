/*
 * Loads a JSON menu file from the project directory into two shared static lists, one of soup
 * bases and one of add-ons. setMenu clears both lists and then refills them. The getters create
 * the lists lazily, so callers get a non-null list even before any load. Each entry is built
 * inside its own try, so an entry missing a field is logged and skipped while the rest still load.
 */
package com.fenletor.wear.model;

import android.util.Log;

import com.fenletor.wear.core.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuHelper
{
    private static final String TAG = "MenuHelper";

    private static List<Item> soupList = null;
    public static List<Item> getSoupList() {
        if (MenuHelper.soupList == null) {
            // Vector synchronizes each individual call, such as add, get or clear.
            MenuHelper.soupList = new Vector<>();
        }
        return MenuHelper.soupList;
    }
    private static List<Item> addonsList = null;
    public static List<Item> getAddonsList() {
        if (MenuHelper.addonsList == null) {
            MenuHelper.addonsList = new Vector<>();
        }
        return MenuHelper.addonsList;
    }

    public static void setMenu() {
        // Going through the getter makes sure the list exists before clear. The same list object
        // is reused, so references that callers already hold see the new contents.
        MenuHelper.soupList = MenuHelper.getSoupList();
        MenuHelper.soupList.clear();
        MenuHelper.addonsList = MenuHelper.getAddonsList();
        MenuHelper.addonsList.clear();
        try {
            File file = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.MENU_FILE_NAME);
            // When the file is absent nothing is read, and both lists stay empty after the clears
            // above.
            if(file.exists()) {
                String menujsonString = "";
                FileInputStream stream = new FileInputStream(file);
                try {
                    FileChannel fc = stream.getChannel();
                    // Maps the whole file read-only and decodes it with the platform default
                    // charset, so the file must be stored in that encoding.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                    menujsonString = Charset.defaultCharset().decode(bb).toString();
                }
                finally {
                    // Closing in finally releases the stream even when mapping or decoding throws;
                    // the outer catch then logs the error.
                    stream.close();
                }
                JSONObject jsonO = new JSONObject(menujsonString);
                JSONArray addonsArray = jsonO.getJSONArray("addons");
                // Both keys are required: if either is missing, getJSONArray throws, and the outer
                // catch leaves both lists empty.
                JSONArray soupBasesArray = jsonO.getJSONArray("soupBases");
                for(int i=0;i<addonsArray.length(); i++) {
                    // This call sits outside the inner try, so an element that is not an object
                    // stops the whole load through the outer catch.
                    JSONObject json_data = addonsArray.getJSONObject(i);

                    try
                    {
                        JSONObject nameObject = json_data.getJSONObject("name");
                        // The name object must hold both keys 001 and 002. For example, an entry
                        // with a code and both names becomes one Item tagged addon, while an entry
                        // without name is logged and skipped.
                        Item item = new Item(
                                json_data.getString("code"),
                                nameObject.getString("001"),
                                nameObject.getString("002"),
                                "addon"
                        );
                        addonsList.add(item);
                    }
                    catch (Exception e) {
                        Log.e(MenuHelper.TAG, e.toString(), e);
                    }
                }
                for(int i=0;i<soupBasesArray.length(); i++) {
                    // A non-object element here aborts the remaining soup bases, but the add-ons
                    // already loaded stay in their list.
                    JSONObject json_data = soupBasesArray.getJSONObject(i);

                    try
                    {
                        JSONObject nameObject = json_data.getJSONObject("name");
                        Item item = new Item(
                                json_data.getString("code"),
                                nameObject.getString("001"),
                                nameObject.getString("002"),
                                "soupBase"
                        );
                        soupList.add(item);
                    }
                    catch (Exception e) {
                        Log.e(MenuHelper.TAG, e.toString(), e);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(MenuHelper.TAG, e.toString(), e);
        }
    }
}
