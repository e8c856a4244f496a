/*
 * Reads the province, city and district tables of the address database into AddressItem objects.
 * List methods return every province, or the rows whose pcode matches a parent code. Single
 * lookups fetch one row by its code. Each query opens the database through the shared
 * AddressDatabase instance and closes both the cursor and the database in finally, so each call
 * runs from open to close on its own. isIncomplete and formatAddress build on the single lookups,
 * resolving an address's three codes into names.
 */
package com.qihoo.mall.address;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.qihoo.mall.database.AddressDatabase;
import com.qihoo.mall.model.AddressItem;

import java.util.ArrayList;
import java.util.List;

public final class AddressRepository {

    /**
     * The one AddressDatabase instance that getInstance hands to every caller, so any repository
     * works on the same file and open handle.
     */
    private AddressDatabase database;

    public AddressRepository(Context context) {
        this.database = AddressDatabase.getInstance(context);
    }

    public final List<AddressItem> getProvinces() {
        List<AddressItem> provinces = new ArrayList<AddressItem>();

        // No selection and no ordering, so every province row comes back in whatever order SQLite
        // yields.
        Cursor cursor = database.openDatabase().query("province", new String[]{"id", "code", "name"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                AddressItem p = new AddressItem();
                // Column indexes are looked up by name on each row, so these names must match the
                // projection passed to query.
                p.id = cursor.getInt(cursor.getColumnIndex("id"));
                // The table's code column goes into provinceCode here, into cityCode for cities
                // and into districtCode for districts, so only the field for that level is filled.
                p.provinceCode = cursor.getInt(cursor.getColumnIndex("code"));
                p.name = cursor.getString(cursor.getColumnIndex("name"));
                provinces.add(p);
            }
            return provinces;
        } catch (Exception e) {
            e.printStackTrace();
            return provinces;
        } finally {
            // The cursor is closed before the database it reads from, and both steps run after the
            // return value has been chosen.
            cursor.close();
            database.close();
        }
    }

    public final List<AddressItem> getCities(int pcode) {
        List<AddressItem> cities = new ArrayList<AddressItem>();

        // The parent code is bound as a string argument, so pcode 11 becomes "11" in pcode=? and
        // selects the cities of that province.
        Cursor cursor = database.openDatabase().query("city", new String[]{"id", "code", "name"}, "pcode=?",
                new String[]{new StringBuilder(String.valueOf(pcode)).toString()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                AddressItem c = new AddressItem();
                c.id = cursor.getInt(cursor.getColumnIndex("id"));
                c.cityCode = cursor.getInt(cursor.getColumnIndex("code"));
                c.name = cursor.getString(cursor.getColumnIndex("name"));
                cities.add(c);
            }
            return cities;
        } catch (Exception e) {
            e.printStackTrace();
            return cities;
        } finally {
            cursor.close();
            database.close();
        }
    }

    /**
     * pcode here is a parent city code; the fragment passes the tapped city's cityCode.
     */
    public final List<AddressItem> getDistricts(int pcode) {
        List<AddressItem> districts = new ArrayList<AddressItem>();

        Cursor cursor = database.openDatabase().query("district", new String[]{"id", "code", "name"}, "pcode=?",
                new String[]{new StringBuilder(String.valueOf(pcode)).toString()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                AddressItem d = new AddressItem();
                d.id = cursor.getInt(cursor.getColumnIndex("id"));
                d.districtCode = cursor.getInt(cursor.getColumnIndex("code"));
                d.name = cursor.getString(cursor.getColumnIndex("name"));
                districts.add(d);
            }
            return districts;
        } catch (Exception e) {
            e.printStackTrace();
            return districts;
        } finally {
            cursor.close();
            database.close();
        }
    }

    /**
     * Never returns null: when no row matches or the query fails, it returns a new AddressItem
     * whose fields were never set. isIncomplete and formatAddress rely on the blank name to detect
     * that case.
     */
    public final AddressItem getProvince(int code) {
        AddressItem p = new AddressItem();

        Cursor cursor = database.openDatabase().query("province", new String[]{"id", "code", "name"}, "code=?",
                new String[]{new StringBuilder(String.valueOf(code)).toString()}, null, null, null);
        try {
            // Only the first matching row is read, so a duplicate code yields just one item.
            if (cursor.moveToFirst()) {
                p.id = cursor.getInt(cursor.getColumnIndex("id"));
                p.provinceCode = cursor.getInt(cursor.getColumnIndex("code"));
                p.name = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }
        return p;
    }

    public final AddressItem getCity(int code) {
        AddressItem p = new AddressItem();

        Cursor cursor = database.openDatabase().query("city", new String[]{"id", "code", "name"}, "code=?",
                new String[]{new StringBuilder(String.valueOf(code)).toString()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                p.id = cursor.getInt(cursor.getColumnIndex("id"));
                p.cityCode = cursor.getInt(cursor.getColumnIndex("code"));
                p.name = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }
        return p;
    }

    public final AddressItem getDistrict(int code) {
        AddressItem p = new AddressItem();

        Cursor cursor = database.openDatabase().query("district", new String[]{"id", "code", "name"}, "code=?",
                new String[]{new StringBuilder(String.valueOf(code)).toString()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                p.id = cursor.getInt(cursor.getColumnIndex("id"));
                p.districtCode = cursor.getInt(cursor.getColumnIndex("code"));
                p.name = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }
        return p;
    }

    /**
     * Returns true for a null address, or when any of the three codes fails to resolve to a row
     * with a name. For example, a valid province and district with a cityCode that matches no city
     * row makes getCity return a blank name, so the result is true. Each of the three lookups
     * opens and closes the database separately.
     */
    public final boolean isIncomplete(AddressItem address) {
        if (address != null) {
            boolean isProvinceEmpty = TextUtils.isEmpty(getProvince(address.provinceCode).name);
            boolean isCityEmpty = TextUtils.isEmpty(getCity(address.cityCode).name);
            boolean isDistrictEmpty = TextUtils.isEmpty(getDistrict(address.districtCode).name);

            String state = "isProvinceEmpty:" + isProvinceEmpty
                    + ", isCityEmpty:" + isCityEmpty
                    + ", isDistrictEmpty:" + isDistrictEmpty;
            return isProvinceEmpty || isCityEmpty || isDistrictEmpty;
        }
        return true;
    }

    /**
     * Builds "province city district detail" from the names the stored codes resolve to, putting
     * "--" in place of any name that does not resolve. With names P and D found, the city missing
     * and detail X, the result is "P -- D X". Returns null for a null address.
     */
    public final String formatAddress(AddressItem address) {
        if (address != null) {
            StringBuffer sb = new StringBuffer();
            // The resolved names go into a scratch item, so the caller's address is never
            // modified.
            AddressItem item = new AddressItem();
            if (address != null) {
                item.provinceName = getProvince(address.provinceCode).name;
                item.cityName = getCity(address.cityCode).name;
                item.districtName = getDistrict(address.districtCode).name;
            }
            return sb.append(TextUtils.isEmpty(item.provinceName) ? "--" : item.provinceName).append(" ")
                    .append(TextUtils.isEmpty(item.cityName) ? "--" : item.cityName).append(" ")
                    .append(TextUtils.isEmpty(item.districtName) ? "--" : item.districtName).append(" ")
                    .append(address.detail)
                    .toString();
        }
        return null;
    }

}
