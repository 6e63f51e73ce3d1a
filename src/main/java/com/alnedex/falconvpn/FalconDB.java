package com.alnedex.falconvpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnedex.falconvpn.vpnmodel.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The servers of the last downloaded VPN Gate list, and the bookmarks, which are kept in a table
 * of their own so that they outlive a new download.
 */
public class FalconDB extends SQLiteOpenHelper {

    private static final String SERVERS = "servers";
    private static final String BOOKMARKS = "bookmarks";
    private static final String COLUMNS = "ip TEXT PRIMARY KEY, hostName TEXT, ping TEXT, speed TEXT,"
            + " countryLong TEXT, countryShort TEXT, configData TEXT, city TEXT";
    /** An active server of good quality or better. */
    private static final String GOOD = "quality >= 2 AND inactive = 0";

    public FalconDB(Context context) {
        super(context, "falcon.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SERVERS + " (" + COLUMNS
                + ", quality INTEGER, type INTEGER, inactive INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + BOOKMARKS + " (" + COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SERVERS);
        db.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS);
        onCreate(db);
    }

    /**
     * Stores one row of the list (HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,...,
     * OpenVPN_ConfigData_Base64). A line with fewer fields, such as the closing "*", is skipped.
     */
    public void putLine(String line, int type) {
        String[] field = line.split(",", -1);
        if (field.length < 15) return;
        ContentValues values = values(new Server(field[0], field[1], field[3], field[4], field[5],
                field[6], field[14], null));
        values.put("quality", Server.getQuality(field[3], field[4]));
        values.put("type", type);
        getWritableDatabase().insertWithOnConflict(SERVERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearTable() {
        getWritableDatabase().delete(SERVERS, null, null);
    }

    public long getCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), SERVERS);
    }

    /** One server for each country, by country name. */
    public List<Server> getUniqueCountriesList() {
        return query("SELECT * FROM " + SERVERS + " GROUP BY countryLong ORDER BY countryLong");
    }

    public List<Server> getUniqueCountries() {
        return getUniqueCountriesList();
    }

    public List<Server> getServersByCountryLong(String countryLong) {
        return query("SELECT * FROM " + SERVERS + " WHERE countryLong = ? ORDER BY quality DESC", countryLong);
    }

    public List<Server> getServersByCountryShort(String countryShort) {
        return query("SELECT * FROM " + SERVERS + " WHERE countryShort = ? ORDER BY quality DESC", countryShort);
    }

    /** The short code (e.g. "JP") of a country's long name, or "" when no server has it. */
    public String getCountryCode(String countryLong) {
        return DatabaseUtils.stringForQuery(getReadableDatabase(),
                "SELECT IFNULL(MAX(countryShort), '') FROM " + SERVERS + " WHERE countryLong = ?",
                new String[]{countryLong});
    }

    /**
     * A random active server of good quality, in the given country (long name) or in any when
     * country is null; null when there is none.
     */
    public Server getGoodRandomServer(String country) {
        return first(country == null
                ? query("SELECT * FROM " + SERVERS + " WHERE " + GOOD + " ORDER BY RANDOM() LIMIT 1")
                : query("SELECT * FROM " + SERVERS + " WHERE " + GOOD + " AND countryLong = ? ORDER BY RANDOM() LIMIT 1", country));
    }

    /** The best other active server of the country, or null. */
    public Server getSimilarServer(String countryLong, String ip) {
        return first(query("SELECT * FROM " + SERVERS + " WHERE inactive = 0 AND countryLong = ? AND ip != ?"
                + " ORDER BY quality DESC LIMIT 1", countryLong, ip));
    }

    /** A server that did not connect in time is no longer picked. */
    public void setInactive(String ip) {
        ContentValues values = new ContentValues();
        values.put("inactive", 1);
        getWritableDatabase().update(SERVERS, values, "ip = ?", new String[]{ip});
    }

    /**
     * Stores the city of each IP that the IP-info batch answered with success, and sets it on the
     * matching servers. True when a city was stored.
     */
    public boolean setIpInfo(JSONArray response, List<Server> servers) {
        boolean stored = false;
        for (int i = 0; i < response.length(); i++) {
            JSONObject info = response.optJSONObject(i);
            if (info == null || !"success".equals(info.optString("status"))) continue;
            String ip = info.optString("query");
            ContentValues values = new ContentValues();
            values.put("city", info.optString("city"));
            getWritableDatabase().update(SERVERS, values, "ip = ?", new String[]{ip});
            for (Server server : servers) {
                if (ip.equals(server.getIp())) server.setCity(info.optString("city"));
            }
            stored = true;
        }
        return stored;
    }

    public boolean checkBookmark(Server server) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), BOOKMARKS, "ip = ?",
                new String[]{server.getIp()}) > 0;
    }

    public void setBookmark(Server server) {
        getWritableDatabase().insertWithOnConflict(BOOKMARKS, null, values(server), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delBookmark(Server server) {
        getWritableDatabase().delete(BOOKMARKS, "ip = ?", new String[]{server.getIp()});
    }

    public List<Server> getBookmarks() {
        return query("SELECT * FROM " + BOOKMARKS);
    }

    private static ContentValues values(Server server) {
        ContentValues values = new ContentValues();
        values.put("ip", server.getIp());
        values.put("hostName", server.getHostName());
        values.put("ping", server.getPing());
        values.put("speed", server.getSpeed());
        values.put("countryLong", server.getCountryLong());
        values.put("countryShort", server.getCountryShort());
        values.put("configData", server.getConfigData());
        values.put("city", server.getCity());
        return values;
    }

    private List<Server> query(String sql, String... args) {
        List<Server> servers = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                servers.add(new Server(c.getString(c.getColumnIndexOrThrow("hostName")),
                        c.getString(c.getColumnIndexOrThrow("ip")),
                        c.getString(c.getColumnIndexOrThrow("ping")),
                        c.getString(c.getColumnIndexOrThrow("speed")),
                        c.getString(c.getColumnIndexOrThrow("countryLong")),
                        c.getString(c.getColumnIndexOrThrow("countryShort")),
                        c.getString(c.getColumnIndexOrThrow("configData")),
                        c.getString(c.getColumnIndexOrThrow("city"))));
            }
        }
        return servers;
    }

    private static Server first(List<Server> servers) {
        return servers.isEmpty() ? null : servers.get(0);
    }
}
