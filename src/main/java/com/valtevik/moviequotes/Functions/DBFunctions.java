/*
 * Maps each backend endpoint to its form fields and sends them all through the private post
 * helper, which joins the path onto Constants.serverURL and passes the pairs to JSONParser.
 * Numbers are sent as decimal strings. Constants.serverURL is read on every call, so changing it
 * redirects the next request without rebuilding this object.
 */
package com.valtevik.moviequotes.Functions;

import android.util.Log;

/**
 * The app's client of its backend. Every call answers the server's text, or "error" on any
 * failure.
 */
public class DBFunctions {

    private JSONParser jsonParser = new JSONParser();

    public String getDailyQuotes(int from, int count, String devID) {
        return post("daily_quotes", "from", String.valueOf(from), "count", String.valueOf(count), "devID", devID);
    }

    public String getMovieQuotes(String movieID, String devID) {
        return post("movie_quotes", "movieID", movieID, "devID", devID);
    }

    public String setLikeFav(String devID, String likeType, String itemType, String itemID) {
        return post("set_like_fav", "devID", devID, "likeType", likeType, "itemType", itemType, "itemID", itemID);
    }

    public String getMoviesByCategory(int from, int count, String categoryID) {
        return post("movies_by_category", "from", String.valueOf(from), "count", String.valueOf(count), "categoryID", categoryID);
    }

    public String getSearchResults(String text, int from, int count) {
        return post("search", "text", text, "from", String.valueOf(from), "count", String.valueOf(count));
    }

    public String getCategories() {
        // No fields are given, so an empty form body is still posted.
        return post("categories");
    }

    public String getFavorites(int from, int count, int type, String devID) {
        return post("favorites", "from", String.valueOf(from), "count", String.valueOf(count), "type", String.valueOf(type), "devID", devID);
    }

    public String getTrending(int from, int count, int type, String devID) {
        return post("trending", "from", String.valueOf(from), "count", String.valueOf(count), "type", String.valueOf(type), "devID", devID);
    }

    public String getNotificationState(String token) {
        return post("notification_state", "token", token);
    }

    public String updateToken(String token, String state) {
        return post("update_token", "token", token, "state", state);
    }

    /**
     * fields must alternate name and value. An odd count makes makeHttpRequest read past the end
     * of the array, and that exception lands in the catch below as "error".
     */
    private String post(String path, String... fields) {
        try {
            return jsonParser.makeHttpRequest(Constants.serverURL + path, fields);
        } catch (Exception e) {
            Log.e("DBFunctions", path + ": " + e);
            return "error";
        }
    }
}
